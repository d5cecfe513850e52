/*
 * Shows one favorite contact's settings: display name, a relationship spinner, a custom vibration
 * pattern and a draggable list of contact-specific quick replies. The contact and the favorites
 * list adapter come in through create. Each change made here is written onto that contact and
 * followed by arrayAdapter.itemsUpdated(). onCreateView wires the views and listeners first, then
 * createListView fills them from the contact. A local settings-changed broadcast rebuilds the
 * reply list, and both adding and editing a reply go through one text dialog whose result returns
 * through QuickReplyEditHandler.
 */
package com.cymenex.app.ui.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.cymenex.android.R;
import com.cymenex.app.ui.AWContactViewPhone;
import com.cymenex.app.ui.ArrayAdapterFavoriteContacts;
import com.cymenex.app.ui.ArrayAdapterSMSContact;
import com.cymenex.app.ui.DynamicListView;
import com.cymenex.coffee.AWException;
import com.cymenex.coffee.models.AWContact;
import com.cymenex.coffee.models.AWSMSMessage;
import com.cymenex.coffee.models.AWSettingsCommon;
import com.cymenex.util.Analytics;
import com.google.common.primitives.Longs;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

// shows a contact's settings and the quick replies that can be immediately sent as texts
public class AWFragmentSettingsContactDetail extends AWFragmentSettingsLoadingList implements DynamicListView.DynamicListAdapterItemListener {
    /**
     * Sets both fields directly instead of through an argument Bundle, so they must be supplied
     * here before the view is created, because createListView and the listeners dereference them.
     */
    public static AWFragmentSettingsContactDetail create(AWContact contact, ArrayAdapterFavoriteContacts adapter) {
        AWFragmentSettingsContactDetail fragment = new AWFragmentSettingsContactDetail();
        fragment.contact = contact;
        fragment.arrayAdapter = adapter;
        return fragment;
    }

    /**
     * Returning true makes createListView fill the views at once from the contact passed to
     * create.
     */
    @Override
    protected boolean isDataReady() {
        return true;
    }

    private RelativeLayout topContactDetailContainer;
    private TextView contactNameTextView;
    private AWContactViewPhone contactView;
    private Spinner contactRelationshipSpinner;
    private Button editCustomVibrationButton;
    private Button playCustomVibrationButton;
    private Button deleteCustomVibrationButton;
    private LinearLayout customVibrationActionLayout;
    private ImageButton addQuickReplyButton;
    private DynamicListView dynamicListView;

    /**
     * The same object the caller passed to create, so setters called on it here change the
     * caller's contact.
     */
    private AWContact contact;
    /**
     * Adapter of the favorites list; itemsUpdated() is called on it after each change to contact
     * so that list is told of the change.
     */
    private ArrayAdapterFavoriteContacts arrayAdapter;

    public AWFragmentSettingsContactDetail() {
        super(null);
    }

    /**
     * Reveals the top container hidden in onCreateView and copies the name, contact view,
     * relationship and vibration state from the contact. It then installs a new reply adapter. The
     * footer is updated last because it reads the count from the list view's adapter.
     */
    @Override
    protected void createListView() {
        if (isDataReady()) {
            progressBar.setVisibility(View.GONE);

            topContactDetailContainer.setVisibility(View.VISIBLE);
            contactNameTextView.setText(contact.getDisplayName());
            contactView.setViewContact(contact);
            int relationshipIndex = getRelationshipIndex(contact.getRelationship());
            contactRelationshipSpinner.setSelection(relationshipIndex);
            updateVibrationButtons();

            // quick replies
            ArrayList<String> customReplies = contact.getCustomReplies();
            // Passing this registers the fragment as the adapter's DynamicListAdapterItemListener,
            // whose listItemsUpdated keeps the footer in step.
            ArrayAdapterSMSContact adapter = new ArrayAdapterSMSContact(
                    this.getActivity(),
                    AWSMSMessage.fromArrayList(customReplies),
                    contact,
                    this);
            dynamicListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            setListAdapter(adapter);
            dynamicListView.setOnItemClickListener(onClickGeneralQuickReply);

            updateListFooter();

        } else {
            progressBar.setVisibility(View.VISIBLE);
            topContactDetailContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * With no pattern, only the edit button shows, labelled for adding; with a pattern, play and
     * delete appear too and the label switches to editing. Called again after a save or delete so
     * the buttons follow the contact.
     */
    private void updateVibrationButtons() {
        if (contact.getVibrationPattern() == null) {
            editCustomVibrationButton.setText("Add Custom Vibration");
            editCustomVibrationButton.setVisibility(View.VISIBLE);
            playCustomVibrationButton.setVisibility(View.GONE);
            deleteCustomVibrationButton.setVisibility(View.GONE);
        } else {
            editCustomVibrationButton.setText("Edit Custom Vibration");
            editCustomVibrationButton.setVisibility(View.VISIBLE);
            playCustomVibrationButton.setVisibility(View.VISIBLE);
            deleteCustomVibrationButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the position of the last spinner entry equal to relationship, or 0 when none
     * matches, including a null relationship. The spinner holds AWRelationship.values() in order,
     * so the third constant yields 2.
     */
    private int getRelationshipIndex(AWContact.AWRelationship relationship) {
        int index = 0;
        for (int i = 0; i < contactRelationshipSpinner.getCount(); i++) {
            if (contactRelationshipSpinner.getItemAtPosition(i).equals(relationship)) {
                index = i;
            }
        }
        return index;
    }

    /***************
     * Quick reply *
     ***************/

    public interface QuickReplyEditHandler {void onDialogDismiss(AWSMSMessage quickReply);}

    /**
     * The adapter and position are captured final so the callback, which runs later when OK is
     * pressed, replaces the item at that same position and then sends an analytics event with the
     * new reply count.
     */
    private AdapterView.OnItemClickListener onClickGeneralQuickReply = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            final ArrayAdapterSMSContact adapter = (ArrayAdapterSMSContact)getListAdapter();
            final AWSMSMessage oldQuickReply = adapter.getItem(position);

            AWFragmentSettingsContactDetail.this.showEditDialogForQuickReply(
                    oldQuickReply,
                    new AWFragmentSettingsContactDetail.QuickReplyEditHandler() {
                        @Override
                        public void onDialogDismiss(AWSMSMessage quickReply) {
                            // EXISTING, REPLACE
                            adapter.updateItem(quickReply, position);

                            // JSONObject.put declares the checked JSONException, so a failure is
                            // logged and the event is still sent with whatever fields were added.
                            JSONObject json = new JSONObject();
                            try {
                                json.put("num_quick_replies", adapter.getCount());
                                json.put("contact_specific", true);
                            } catch (JSONException e) {
                                AWException.log(e);
                            }
                            Analytics.trackEvent("Updated SMS Quick Reply", json);
                        }
                    });
        }
    };

    /**
     * On OK, non-empty text is appended to the adapter and reported as an added reply; empty text
     * adds nothing and sends no event.
     */
    private View.OnClickListener onClickAddQuickReply = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AWFragmentSettingsContactDetail.this.showDialogForNewQuickReply(
                    new AWFragmentSettingsContactDetail.QuickReplyEditHandler() {
                        @Override
                        public void onDialogDismiss(AWSMSMessage quickReply) {
                            // quickReply.message is not null here, because the dialog builds it
                            // from EditText.getText().toString().
                            ArrayAdapterSMSContact adapter = (ArrayAdapterSMSContact)getListAdapter();

                            // NEW
                            if (!quickReply.message.isEmpty()) {
                                adapter.add(quickReply);
                                JSONObject json = new JSONObject();
                                try {
                                    json.put("contact_specific", true);
                                    json.put("num_quick_replies", adapter.getCount());
                                } catch (JSONException e) {
                                    AWException.log(e);
                                }
                                Analytics.trackEvent("Added SMS Quick Reply", json);
                            }
                        }
                    });
        }
    };

    private void showEditDialogForQuickReply(
            AWSMSMessage initialQuickReplyText,
            final QuickReplyEditHandler handler) {
        this.helperForQuickReplyDialog("Edit Quick Reply", initialQuickReplyText, handler);
    }

    private void showDialogForNewQuickReply(final QuickReplyEditHandler handler) {
        // Starts the dialog from a blank AWSMSMessage; if its message is null, the helper turns it
        // into "" before showing it.
        this.helperForQuickReplyDialog("Add Quick Reply", new AWSMSMessage(), handler);
    }

    /**
     * Only an OK button is set, so closing the dialog any other way never calls handler. On OK,
     * the text is wrapped in a fresh AWSMSMessage rather than the initial one, passed to handler,
     * and the keyboard is hidden.
     */
    private void helperForQuickReplyDialog(
            String dialogTitle,
            AWSMSMessage initialQuickReplyText,
            final QuickReplyEditHandler handler) {
        final EditText input = new EditText(getActivity());

        // Writes "" onto the passed object itself, so a null message on a caller's item is
        // replaced too.
        if (initialQuickReplyText.message == null) {
            initialQuickReplyText.message = "";
        }
        input.setText(initialQuickReplyText.message);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(dialogTitle);
        alertDialog.setView(input);

        alertDialog.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String newQuickReply = input.getText().toString();
                        AWSMSMessage message = new AWSMSMessage();
                        message.message = newQuickReply;
                        handler.onDialogDismiss(message);

                        // hide keyboard
                        InputMethodManager imm = (InputMethodManager) AWFragmentSettingsContactDetail.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    }
                });
        alertDialog.show();

        // show keyboard
        input.requestFocus();
        // SHOW_FORCED keeps the keyboard up until it is explicitly hidden, which is why the OK
        // handler calls hideSoftInputFromWindow.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /****************************
     * Footer spacing: put this *
     * in all your listviews    *
     ****************************/

    private View footerView;

    @Override
    public void listItemsUpdated() {
        updateListFooter();
    }

    /**
     * Shows the footer only when the list has more than one item; with zero or one row it is gone.
     */
    private void updateListFooter() {
        if (dynamicListView.getAdapter().getCount() > 1) {
            footerView.setVisibility(View.VISIBLE);
        } else {
            footerView.setVisibility(View.GONE);
        }
    }

    ////////////
    // Custom vibration

    private boolean isPlayingPattern = false;

    /**
     * Plays the pattern once and blocks new plays until it would have ended. The durations are
     * summed, so [0, 200, 100, 300] gives 600 ms, and a Handler clears isPlayingPattern after that
     * delay. A null pattern, or a play already running, returns at once.
     */
    private void playVibrationPattern(ArrayList<Long> vibrationPattern) {
        if (vibrationPattern == null || isPlayingPattern) {
            return;
        }

        isPlayingPattern = true;

        long patternDurationMillis = 0;
        for (Long l : vibrationPattern) {
            patternDurationMillis += l.longValue();
        }

        final Vibrator v = (Vibrator)this.getActivity().getSystemService(Context.VIBRATOR_SERVICE);

        // convert arraylist to C-style array
        final long[] patternArray = Longs.toArray(vibrationPattern);

        // A repeat index of -1 makes Vibrator play the array once instead of looping; entries
        // alternate off and on durations in milliseconds.
        v.vibrate(patternArray, -1);

        // use post delayed as clock to wait for end of pattern before allowing another one to play
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isPlayingPattern = false;
            }
        }, patternDurationMillis);
    }

    ////////////
    // basic callbacks and onCreateView

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings_contact_detail, null);

        topContactDetailContainer = (RelativeLayout)rootView.findViewById(R.id.layout_contact_detail_top);
        // Stays hidden until createListView fills it.
        topContactDetailContainer.setVisibility(View.GONE);

        contactNameTextView = (TextView)rootView.findViewById(R.id.text_contact_name);

        contactView = (AWContactViewPhone)rootView.findViewById(R.id.contactView);

        contactRelationshipSpinner = (Spinner)rootView.findViewById(R.id.spinner_contact_relationship);
        // Lists every AWRelationship constant in declaration order, which lets
        // getRelationshipIndex map a relationship to its position.
        ArrayAdapter<AWContact.AWRelationship> adapter = new ArrayAdapter<AWContact.AWRelationship>(
                this.getActivity(),
                android.R.layout.simple_spinner_item,
                AWContact.AWRelationship.values());
        contactRelationshipSpinner.setAdapter(adapter);

        // Each selection writes the chosen constant onto the shared contact and notifies the
        // favorites adapter.
        contactRelationshipSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                AWContact.AWRelationship rel = (AWContact.AWRelationship)contactRelationshipSpinner.getItemAtPosition(pos);
                contact.setRelationship(rel);
                arrayAdapter.itemsUpdated();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        editCustomVibrationButton = (Button)rootView.findViewById(R.id.button_edit_custom_vibration);
        editCustomVibrationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AWFragmentSettingsVibrationPattern vibFrag = AWFragmentSettingsVibrationPattern.create(contact.getVibrationPattern() == null ? null : new ArrayList<Long>(contact.getVibrationPattern()), false);

                // vibFrag records into a copy, read only when Save is pressed; leaving with Back
                // leaves contact untouched. popBackStack then returns to this fragment.
                View.OnClickListener saveListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The buttons are refreshed before popping back, so the play and delete
                        // controls match the saved pattern.
                        contact.setVibrationPattern(vibFrag.vibrationPattern);
                        arrayAdapter.itemsUpdated();
                        updateVibrationButtons();

                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        fm.popBackStack();
                    }
                };
                vibFrag.saveClickListener = saveListener;

                // The back stack entry is what lets popBackStack in saveListener, or the Back key,
                // return to this fragment.
                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.setCustomAnimations(
                        R.anim.slide_left_on,
                        R.anim.slide_left_off,
                        R.anim.slide_right_on,
                        R.anim.slide_right_off);
                ft.addToBackStack(null);
                ft.replace(R.id.settings_activity_container, vibFrag);
                ft.commit();
            }
        });

        playCustomVibrationButton = (Button)rootView.findViewById(R.id.button_play_custom_vibration);
        playCustomVibrationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playVibrationPattern(contact.getVibrationPattern());
            }
        });

        customVibrationActionLayout = (LinearLayout)rootView.findViewById(R.id.layout_custom_vibration_actions);

        deleteCustomVibrationButton = (Button)rootView.findViewById(R.id.button_delete_custom_vibration);
        deleteCustomVibrationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing to null switches the buttons back to the single add state.
                contact.setVibrationPattern(null);
                arrayAdapter.itemsUpdated();
                updateVibrationButtons();
            }
        });

        addQuickReplyButton = (ImageButton)rootView.findViewById(R.id.btn_add_reply_shortcut);
        dynamicListView = (DynamicListView)rootView.findViewById(android.R.id.list);
        addQuickReplyButton.setOnClickListener(onClickAddQuickReply);

        footerView = rootView.findViewById(R.id.relativeLayout_footer);

        getActivity().getActionBar().setTitle("Replies");

        // reload the quick replies every time a change is made to settings
        IntentFilter filter = new IntentFilter(AWSettingsCommon.SETTINGS_COMMON_CHANGED_BROADCAST);
        // Registered on the application context's LocalBroadcastManager, and onDestroyView must
        // unregister it from the same instance.
        Context app = getActivity().getApplicationContext();
        LocalBroadcastManager.getInstance(app).registerReceiver(mSettingsReceiver, filter);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView, so broadcasts stop reaching views that are
        // being destroyed.
        Context app = getActivity().getApplicationContext();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(mSettingsReceiver);
        super.onDestroyView();
    }

    /**
     * Rebuilds the reply adapter from the contact's current custom replies on each broadcast. The
     * rebuild is skipped while a cell is being dragged, so the adapter is not swapped out during
     * the drag.
     */
    private BroadcastReceiver mSettingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!dynamicListView.isDraggingCell()) {
                ArrayList<String> customReplies = contact.getCustomReplies();
                ArrayAdapterSMSContact adapter = new ArrayAdapterSMSContact(
                    getActivity(),
                    AWSMSMessage.fromArrayList(customReplies),
                    contact,
                    AWFragmentSettingsContactDetail.this);
                dynamicListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                setListAdapter(adapter);
            }
        }
    };
}
