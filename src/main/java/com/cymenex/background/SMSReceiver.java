package com.cymenex.background;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.cymenex.coffee.AWException;
import com.cymenex.coffee.models.AWContact;
import com.cymenex.coffee.models.ReceivedSms;
import com.cymenex.util.Analytics;
import com.cymenex.util.SMSUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SMSReceiver extends BroadcastReceiver 
{
	/**
	 * Returns the body of the first inbox row whose address and send time both match, or null if
	 * there is none.
	 */
	private String findMsg(Context context, String senderNum, long timestamp)
	{
		String rv = null;
		ContentResolver cr = context.getContentResolver();
		String[] projection = new String[] { "body", "address", "date_sent" };
		String selection = "address = ? AND date_sent = ?";
		String[] selectionArgs = new String[] { senderNum, "" + timestamp };
		Cursor cur = cr.query(Uri.parse("content://sms/inbox"), projection, selection, selectionArgs, null);

		if (cur != null && cur.moveToFirst())
		{
			rv = cur.getString(0);
		}
		return rv;
	}

	//Called when we receive messages; parts from the same sender are joined into one message
	private static ArrayList<ReceivedSms> retrieveMessages(Context ctx, Intent intent)
	{
		ArrayList<ReceivedSms> rv = null;
		Bundle bundle = intent.getExtras();
		if (bundle != null && bundle.containsKey("pdus"))
		{
			// Each PDU carries one part of a message. Parts from the same sender are appended to
			// the first ReceivedSms in arrival order.
			Object[] pdus = (Object[]) bundle.get("pdus");

			if (pdus != null)
			{
				int nbrOfpdus = pdus.length;
				Map<String,ReceivedSms> originAddressToMessage = new HashMap<>(nbrOfpdus);
				rv = new ArrayList<>();

				for (int i = 0; i < nbrOfpdus; i++)
				{
					SmsMessage message = SmsMessage.createFromPdu((byte[])pdus[i]);
					String originAddress = message.getOriginatingAddress();
					if (!originAddressToMessage.containsKey(originAddress))
					{
						// The contact, picture and history are looked up only once per sender,
						// from the first part.
						AWContact contact = SMSUtils.getContactFromPhoneNumber(ctx,message.getOriginatingAddress());
						Bitmap bitmap = contact.getThumbnailBitmapFromContacts(ctx);
						byte[] contactImage = null;
						if (bitmap != null)
						{
							try
							{
								ByteArrayOutputStream bStream = new ByteArrayOutputStream();
								if (bitmap.getWidth() > 200 || bitmap.getHeight() > 200)
								{
									int dominant = Math.max(bitmap.getWidth(), bitmap.getHeight());

									// Reduces the images resolution in order to reduce transaction overhead
									int nWidth = (bitmap.getWidth() * 200) / dominant;
									// Integer division can give 0 for very thin images, for
									// example 1000x4. createScaledBitmap then throws, the catch
									// runs, and contactImage stays null, so the message is sent without a
									// picture.
									int nHeight = (bitmap.getHeight() * 200) / dominant;

									// Resize the original bitmap
									bitmap = Bitmap.createScaledBitmap(bitmap, nWidth, nHeight, false);
								}
								bitmap.compress(Bitmap.CompressFormat.PNG, 100/*ignored for PNG*/, bStream);
								contactImage = bStream.toByteArray();
							}
							catch (Exception e)
							{
								AWException.log(e);
							}
						}
						ReceivedSms.History history = SMSUtils.getSMSHistory(ctx,message, contact);
						ReceivedSms receivedMessage = new ReceivedSms(message.getMessageBody(), message.getOriginatingAddress(), message.getTimestampMillis(), contact, contactImage, history);
						originAddressToMessage.put(message.getOriginatingAddress(),receivedMessage);
						rv.add(receivedMessage);
					}
					else
					{
						// It's a continuing message so append further
						ReceivedSms previousMessage = originAddressToMessage.get(originAddress);
						previousMessage.message += message.getMessageBody();
					}

				}
			}

		}

		// Null when there are no PDUs. An empty PDU array gives an empty list, which is still
		// handed to the service.
		return rv;
	}

    @Override
	public void onReceive(Context context, Intent intent)
	{
		// retrieve the sms message
		ArrayList<ReceivedSms> msgs;
		msgs = retrieveMessages (context,intent);

		if (msgs != null)
		{
			// hand the received messages to the service
			Intent cymenexIntent = new Intent (context,CymenexService.class);
			// CymenexService.performAction handles code 3005 by sending these messages to the watch.
			cymenexIntent.putExtra("message", 3005);
			cymenexIntent.putExtra("smsObjects", msgs);
			context.startService(cymenexIntent);
			for ( ReceivedSms sms: msgs)
			{
				JSONObject contactEvent = new JSONObject();
				try
				{

					contactEvent.put("From Favorite Contact", sms.contact.getIsFavorite());
				}
				catch(Exception e)
				{
					AWException.log(e);
				}
				Analytics.trackEvent("Received SMS", contactEvent);
			}
		}
	}
}
