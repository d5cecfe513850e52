/*
 * Tests two ways the watch exchanges data with the phone. In the first, a contact thumbnail
 * arrives as a Data Layer data item, is written to the app's files directory, and then shows in
 * the send-message flow's favourites grid. A contact without a photo shows initials instead. In
 * the second, exceptions logged on the watch reach the phone on "/logException", including one
 * logged before the listener ran. A "/requestLogs" message gets a single "/debugLogs" reply. Each
 * test starts from a fresh process with the phone node connected and no watch service started.
 */
package com.cymenex.androidwear.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymenex.Host;
import com.cymenex.androidwear.R;
import com.cymenex.androidwear.Services.AWMessageListenerService;
import com.cymenex.androidwear.UI.AWActivitySendMessageFlow;
import com.cymenex.coffee.AWException;
import com.cymenex.coffee.models.AWContact;
import com.cymenex.coffee.models.AWSettingsCommon;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataLayerHost;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WatchContactImageTest {
	@Before
	public void setUp() throws Exception {
		Host.newProcess();
		DataLayerHost.connectNode(Host.PHONE);
	}

	@Test
	public void contactImageFromThePhoneIsSavedAndShownInTheContactPicker() {
		AWContact mum = new AWContact(7, "Mum", "+12025550187");
		// Only the first contact has a photo id. The list order here is the grid order checked
		// below: child 0, then child 1.
		mum.setPhotoID(12);
		AWSettingsCommon.setFavoriteContacts(Host.app(), new ArrayList<>(Arrays.asList(mum, new AWContact(3, "Ann Lee", "+12025550142"))));

		// The phone puts Mum's thumbnail as WearManager.putAsset does; the Data Layer hands the change to the watch.
		Bitmap thumbnail = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		thumbnail.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// An 8 by 8 solid red PNG; PNG is lossless, so the red pixel survives the round trip.
		thumbnail.compress(Bitmap.CompressFormat.PNG, 100, png);
		GoogleApiClient phone = new GoogleApiClient.Builder(Host.app()).addApi(Wearable.API).build();
		phone.connect();
		PutDataMapRequest request = PutDataMapRequest.create("/image/contact");
		// The data map names the image under "ContactImageName" and holds the asset under that
		// same name.
		request.getDataMap().putString("ContactImageName", mum.getContactDiskImageName());
		request.getDataMap().putAsset(mum.getContactDiskImageName(), Asset.createFromBytes(png.toByteArray()));
		Wearable.DataApi.putDataItem(phone, request.asPutDataRequest());
		// The listener's onDataChanged is called directly with the events the put produced,
		// standing in for the Data Layer's delivery.
		Robolectric.buildService(AWMessageListenerService.class).create().get().onDataChanged(DataLayerHost.takeDataEvents());
		// The file is expected under the contact's id, 7.
		assertTrue(new File(Host.app().getFilesDir(), "contact_7").exists());

		AWActivitySendMessageFlow flow = Robolectric.buildActivity(AWActivitySendMessageFlow.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// Lets the grid load its images before the views are read.
		Host.idle();
		ViewGroup grid = (ViewGroup) flow.findViewById(R.id.favoritesGridView);
		ImageView mumImage = (ImageView) grid.getChildAt(0).findViewById(R.id.contact_image);
		assertEquals(View.VISIBLE, mumImage.getVisibility());
		// Samples the centre of the 8 by 8 image.
		assertEquals(Color.RED, ((BitmapDrawable) mumImage.getDrawable()).getBitmap().getPixel(4, 4));
		TextView annInitials = (TextView) grid.getChildAt(1).findViewById(R.id.contact_initials);
		assertEquals(View.VISIBLE, annInitials.getVisibility());
		// The initials are the first letters of the two words in the name.
		assertEquals("AL", annInitials.getText().toString());
	}

	/**
	 * Collects the message of each exception sent on "/logException" in the given batch. A batch
	 * is passed in so one takeMessages result can be checked for several paths. Messages take the
	 * form "SimpleName: text".
	 */
	private static List<String> exceptionsSent(List<DataLayerHost.SentMessage> messages) {
		List<String> texts = new ArrayList<>();
		for (Object e : Host.sent(messages, "/logException")) texts.add(((Exception) e).getMessage());
		return texts;
	}

	@Test
	public void exceptionsAndLogsReachThePhone() {
		// Logged before the listener ran: queued until it sets its handler.
		AWException.log(new IllegalStateException("too early"));
		Host.toWatch("/requestLogs", null);
		// The batch is taken once and checked for both the exception and the logs.
		List<DataLayerHost.SentMessage> messages = DataLayerHost.takeMessages();
		assertTrue(exceptionsSent(messages).contains("IllegalStateException: too early"));
		List<Object> logs = Host.sent(messages, "/debugLogs");
		assertEquals(1, logs.size());
		// The log text carries this header line.
		assertTrue(((String) logs.get(0)).contains("-------- WATCH LOG --------"));

		AWException.log(new NullPointerException("later"));
		// Logged once the handler is set, the exception is sent at once, and only it: the queued
		// one is not sent again.
		assertEquals(Arrays.asList("NullPointerException: later"), exceptionsSent(DataLayerHost.takeMessages()));
	}
}
