package com.cymenex.app.settings;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cymenex.Host;
import com.cymenex.android.R;
import com.cymenex.app.ui.activities.AWActivitySettings;
import com.cymenex.settings.AWSettings;
import com.google.android.gms.wearable.DataLayerHost;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShortcutsTest {
	private AWActivitySettings page;

	@Before
	public void setUp() throws Exception {
		Host.newProcess();
		DataLayerHost.connectNode(Host.WATCH);
		Host.startPhoneService();
		// The launcher's Shortcuts row opens the page.
		page = Host.openSettings(R.id.row_shortcuts);
		assertEquals("Shortcuts", page.getActionBar().getTitle());
		DataLayerHost.takeMessages();
	}

	@Test
	public void repliesAreAddedEditedDeletedAndReorderedAndReachTheWatch() throws Exception {
		editList(R.id.layout_replies, R.id.btn_add_reply_shortcut);
		assertEquals(Arrays.asList("Call you later", "On my way!"), AWSettings.getSMSReplies(page));
		assertEquals("[\"Call you later\",\"On my way!\"]", Host.lastSettings().getString("SMSRepliesSettings"));

		// The driving reply: tap it, and the edit is shown and saved (it stays on the phone).
		TextView driving = (TextView) page.findViewById(R.id.text_replies_driving);
		driving.performClick();
		assertEquals("Hey, I'm Driving. I 'll get back to you in a bit.", Host.typeAndOk("Driving, call later"));
		assertEquals("Driving, call later", driving.getText().toString());
		assertEquals("Driving, call later", AWSettings.getDrivingReply(page));
	}

	@Test
	public void outboundMessagesAreAddedEditedDeletedAndReorderedAndReachTheWatch() throws Exception {
		editList(R.id.layout_outbound, R.id.btn_add_favorite_contact);
		assertEquals(Arrays.asList("Call you later", "On my way!"), AWSettings.getSMSOutgoing(page));
		assertEquals("[\"Call you later\",\"On my way!\"]", Host.lastSettings().getString("SMSOutgoingSettings"));
	}

	/** Opens the list from its row, adds four entries (one empty, so not added), edits the first, deletes the middle and drags the last up. */
	private void editList(int row, int addButton) {
		page.findViewById(row).performClick();
		Host.idle();
		ListView list = (ListView) page.findViewById(android.R.id.list);
		// The reorder hint shows only once there is more than one entry.
		View footer = page.findViewById(R.id.relativeLayout_footer);
		assertEquals(View.GONE, footer.getVisibility());
		for (String text : new String[] {"On my way", "", "Busy", "Call you later"}) {
			page.findViewById(addButton).performClick();
			assertEquals("", Host.typeAndOk(text));
		}
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, footer.getVisibility());

		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("On my way", Host.typeAndOk("On my way!"));
		list.getChildAt(1).findViewById(R.id.quickReplyDeleteButton).performClick();
		Host.idle();
		assertEquals(2, list.getChildCount());

		Host.dragRow(list, 1, 0);
		assertEquals("Call you later", ((TextView) list.getChildAt(0).findViewById(R.id.quickReplyTextView)).getText().toString());
	}
}
