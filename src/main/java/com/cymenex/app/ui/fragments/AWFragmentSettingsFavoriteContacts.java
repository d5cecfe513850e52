/*
 * Lists the favorite contacts loaded from AWSettings in a draggable list and opens a detail screen
 * for a chosen one. Tapping a row and picking a new contact in the system picker both end in
 * showContactDetailView. That method pushes AWFragmentSettingsContactDetail with this list's
 * adapter, so changes made there reach this list. The footer follows the item count through
 * listItemsUpdated.
 */
package com.cymenex.app.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.cymenex.android.R;
import com.cymenex.app.ui.ArrayAdapterFavoriteContacts;
import com.cymenex.app.ui.DynamicListView;
import com.cymenex.coffee.AWLog;
import com.cymenex.coffee.models.AWContact;
import com.cymenex.settings.AWSettings;
import com.cymenex.util.SMSUtils;

import java.util.ArrayList;

public class AWFragmentSettingsFavoriteContacts extends AWFragmentSettingsLoadingList implements DynamicListView.DynamicListAdapterItemListener {
    public static AWFragmentSettingsFavoriteContacts create() {
        AWFragmentSettingsFavoriteContacts fragment = new AWFragmentSettingsFavoriteContacts();
        return fragment;
    }
    @Override
    protected boolean isDataReady() {
        return true;
    }

    /**
     * Request code passed to startActivityForResult and matched in onActivityResult; results with
     * any other code are ignored there.
     */
    private static final int CONTACT_PICKER_RESULT = 1001;

    private ImageButton addFavoriteContactButton;
    private DynamicListView dynamicListView;

    public AWFragmentSettingsFavoriteContacts() {
        super(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (isDataReady()) {
            pushChangesToWatch();
        }
    }

    /**
     * Builds an ArrayAdapterFavoriteContacts over the favorites read from AWSettings, with this
     * fragment as its item listener, then sets the footer from the new adapter's count.
     */
    @Override
    protected void createListView() {
        if (isDataReady()) {
            progressBar.setVisibility(View.GONE);

            // favorite contacts
            ArrayList<AWContact> favorites = AWSettings.getFavoriteContacts(this.getActivity());
            ArrayAdapterFavoriteContacts adapter = new ArrayAdapterFavoriteContacts(
                    this.getActivity(),
                    favorites,
                    this);
            dynamicListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            setListAdapter(adapter);
            dynamicListView.setOnItemClickListener(onClickFavoriteContact);

            updateListFooter();
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the contact at the tapped position in the current adapter and opens its detail
     * screen.
     */
    private AdapterView.OnItemClickListener onClickFavoriteContact = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            final ArrayAdapterFavoriteContacts adapter = (ArrayAdapterFavoriteContacts)getListAdapter();
            final AWContact selectedContact = adapter.getItem(position);
            AWFragmentSettingsFavoriteContacts.this.showContactDetailView(selectedContact);
        }
    };

    private View.OnClickListener onClickAddFavoriteContact = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Setting the phone content type limits the picker to entries that have phone numbers.
            Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
        }
    };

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
     * The footer is shown only when more than one favorite is listed.
     */
    private void updateListFooter() {
        if (dynamicListView.getAdapter().getCount() > 1) {
            footerView.setVisibility(View.VISIBLE);
        } else {
            footerView.setVisibility(View.GONE);
        }
    }

    ////////////
    // custom functions

    private void pushChangesToWatch() {
    }

    ////////////
    // basic callbacks and onCreateView

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings_favorite_contacts, null);

        addFavoriteContactButton = (ImageButton)rootView.findViewById(R.id.btn_add_favorite_contact);
        dynamicListView = (DynamicListView)rootView.findViewById(android.R.id.list);
        addFavoriteContactButton.setOnClickListener(onClickAddFavoriteContact);

        footerView = rootView.findViewById(R.id.relativeLayout_footer);

        getActivity().getActionBar().setTitle("Favorite Contacts");

        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Only a RESULT_OK result is acted on; a cancelled or failed picker just logs a warning. The
     * picked URI is turned into an AWContact, marked favorite, appended to the adapter and opened
     * at once.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CONTACT_PICKER_RESULT:
                    AWContact newContact = SMSUtils.getContactFromID(getActivity(), data.getData());

                    // When the lookup returns null, nothing is added and only a warning is logged.
                    if (newContact != null) {
                        newContact.setIsFavorite(true);

                        ArrayAdapterFavoriteContacts adapter = (ArrayAdapterFavoriteContacts)getListAdapter();
                        adapter.add(newContact);

                        showContactDetailView(newContact);

                    } else {
                        AWLog.w("Warning: null contact from contact picker with RESULT_OK");
                    }
                    break;
            }
        } else {
            AWLog.w("Warning: activity result not ok");
        }
    }

    /**
     * Replaces the settings container with a detail fragment for contact and adds the transaction
     * to the back stack, so Back returns to this list. The four animations are enter, exit, pop
     * enter and pop exit. The list adapter is passed along so the detail screen can notify it
     * after each change.
     */
    private void showContactDetailView(AWContact contact) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(
                R.anim.slide_left_on,
                R.anim.slide_left_off,
                R.anim.slide_right_on,
                R.anim.slide_right_off);
        ft.addToBackStack(null);
        ft.replace(R.id.settings_activity_container, AWFragmentSettingsContactDetail.create(contact, (ArrayAdapterFavoriteContacts)getListAdapter())); // pushed
        ft.commit();
    }
}
