/*
 * Builds and posts the watch notifications for incoming SMS, plus two tutorial cards, and cancels
 * them again. SMS cards share one id and are told apart by a tag derived from the contact's
 * canonical phone number. The contact-to-message map held by AWBackgroundViewService is shared
 * state: createSMSNotification adds to it and uses its size to decide grouping, while the cancel
 * methods only read it. Every card's actions and delete handling are PendingIntents to app
 * services or the send-message activity, and most posts are also reported through
 * AWMessageListenerService.trackEvent.
 */
package com.cymenex.androidwear.UI.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import com.cymenex.androidwear.R;
import com.cymenex.androidwear.Services.AWBackgroundViewService;
import com.cymenex.androidwear.Services.AWCancelTutorialService;
import com.cymenex.androidwear.Services.AWMessageListenerService;
import com.cymenex.androidwear.Services.AWNotificationClosedService;
import com.cymenex.androidwear.Services.AWOpenOnPhoneService;
import com.cymenex.androidwear.Services.AWTrackEventService;
import com.cymenex.androidwear.UI.AWActivitySendMessageFlow;
import com.cymenex.coffee.AWException;
import com.cymenex.coffee.AWTutorialManager;
import com.cymenex.coffee.models.AWContact;
import com.cymenex.coffee.models.AWSettingsCommon;
import com.cymenex.coffee.models.ReceivedSms;
import com.cymenex.coffee.utils.ContactsHelperShared;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public class AWNotificationsFactory {

    /**
     * Applied only once more than one sender is present in the shared map, so a single SMS card
     * stays ungrouped.
     */
    public static final String GROUP_KEY_COFFEE_SMS_NOTIFICATIONS = "group_key_coffee_sms_notifications";

    /**
     * Every SMS notification uses this id. Because the per-contact tag from notificationKey tells
     * them apart, a new message from the same contact replaces that contact's existing card.
     */
    public static final int SMS_NOTIFICATION_ID = 3695;
    public static final String INTENT_OPEN_COFFEE_APP = "com.cymenex.coffee.OPEN_COFFEE_APP";
    public static final String INTENT_PAGE_TO_LAUNCH = "com.cymenex.coffee.PAGE_TO_LAUNCH";
    public static final String INTENT_CLEAR_NOTIFICATION_ID = "com.cymenex.coffee.CLEAR_NOTIFICATION_ID";
    public static final String INTENT_CLEAR_NOTIFICATION_TAG = "com.cymenex.coffee.CLEAR_NOTIFICATION_TAG";

    public static final String QUICK_LAUNCH_TUTORIAL_TAG = "QUICK_LAUNCH_TUTORIAL_TAG";
    public static final int QUICK_LAUNCH_TUTORIAL_NOTIFICATION_ID = 54334;

    /**
     * Records in settings that this card was posted, then posts it as local-only at max priority.
     * Its Open on Phone action carries this card's own tag and id, so the service it starts can
     * clear it; dismissing the card instead starts the track-event service.
     */
    public static void postQuickLaunchNotification(Context ctx) {

        AWSettingsCommon.setHasPostedQuickLaunchNotification(ctx);

        Notification.WearableExtender wearableExtender = new Notification.WearableExtender();
        Intent intent = new Intent(ctx, AWOpenOnPhoneService.class);
        intent.putExtra(INTENT_OPEN_COFFEE_APP, true);
        intent.putExtra(INTENT_PAGE_TO_LAUNCH, "QuickLaunchOptions");
        intent.putExtra(INTENT_CLEAR_NOTIFICATION_TAG, QUICK_LAUNCH_TUTORIAL_TAG);
        intent.putExtra(INTENT_CLEAR_NOTIFICATION_ID, QUICK_LAUNCH_TUTORIAL_NOTIFICATION_ID);
        PendingIntent openOnPhonePendingIntent = PendingIntent.getService(ctx, 0, intent, 0);
        Notification.Action openOnPhoneAction = new Notification.Action(R.drawable.ic_openphone, "Open on Phone", openOnPhonePendingIntent);
        wearableExtender.addAction(openOnPhoneAction);

        SpannableStringBuilder contentText = new SpannableStringBuilder("The Quick Launch feature makes it easy to initiate SMS.\n\nSet it up in the Coffee phone app.\n\nSwipe left and select \"Open on Phone\"");
        // Spans are placed by searching the finished text. indexOf returns the first match, so the
        // bold span for "Coffee" lands on the one in "Coffee phone app". Each span is set with
        // flags 0.
        int index = contentText.toString().indexOf("Quick Launch");
        contentText.setSpan(new StyleSpan(Typeface.BOLD), index, index + "Quick Launch".length(), 0);

        index = contentText.toString().indexOf("Coffee");
        contentText.setSpan(new StyleSpan(Typeface.BOLD), index, index + "Coffee".length(), 0);

        index = contentText.toString().indexOf("Swipe left");
        // Shrinks everything from "Swipe left" to the end of the text to 0.8 of the normal size.
        contentText.setSpan(new RelativeSizeSpan(0.8f), index, contentText.length(), 0);

        Intent trackIntent = new Intent(ctx, AWTrackEventService.class);
        trackIntent.putExtra("eventName", "QuickLaunch Notification Cleared By User");
        PendingIntent onDelete = PendingIntent.getService(ctx, 0, trackIntent, 0);

        Notification notification = new Notification.Builder(ctx)
                .setContentTitle("Sending a new SMS")
                .setContentText(contentText)
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(false)
                .extend(wearableExtender)
                .setLocalOnly(true)
                .setPriority(Notification.PRIORITY_MAX)
                .setVibrate(new long[]{250, 250, 250})
                .setDeleteIntent(onDelete)
                .build();


        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(QUICK_LAUNCH_TUTORIAL_TAG, QUICK_LAUNCH_TUTORIAL_NOTIFICATION_ID, notification);

        AWMessageListenerService.trackEvent("Posted Quick Launch Notification", new JSONObject(), ctx);
    }

    public static final String REPLY_TUTORIAL_TAG = "REPLY_TUTORIAL_TAG";
    public static final int REPLY_NOTIFICATION_ID = 432153;
    /**
     * Posts a scripted conversation shaped like a real SMS card. Page one asks the user to start,
     * page two is a fake chat log, and the two actions open the send flow flagged as coming from
     * the tutorial or open the phone app. Dismissing the card starts AWCancelTutorialService for
     * the reply tutorial.
     */
    public static void postLetsGetStartedTutorialNotification(Context ctx) {
        ReceivedSms.History preloadedMessages = new ReceivedSms.History();
        preloadedMessages.messages = new ArrayList<>();
        preloadedMessages.senders = new ArrayList<>();
        preloadedMessages.truncated = false;

        // Senders and messages are added in pairs at matching indexes. createHistoryText reads
        // them from the last index down, so this first pair ends up at the bottom of the chat
        // page.
        preloadedMessages.senders.add("Coffee");
        preloadedMessages.messages.add("Swipe left and select Reply via SMS to see the cool stuff :)");

        preloadedMessages.senders.add("Me");
        preloadedMessages.messages.add("OK");

        preloadedMessages.senders.add("Coffee");
        preloadedMessages.messages.add("Next are \"Reply via SMS\" and \"Open on Phone\"");

        preloadedMessages.senders.add("Me");
        preloadedMessages.messages.add("Good to know!");

        preloadedMessages.senders.add("Coffee");
        preloadedMessages.messages.add("This page shows the chat log. It can be disabled.");

        SpannableStringBuilder contentText = createHistoryText(preloadedMessages);
        // The phrase also appears, quoted, in the third pair. That pair renders higher on the
        // page, so lastIndexOf picks the occurrence in the bottom message, and that one is made
        // bold.
        int replyIndex = contentText.toString().lastIndexOf("Reply via SMS");
        contentText.setSpan(new StyleSpan(Typeface.BOLD), replyIndex, replyIndex + "Reply via SMS".length(), 0);

        // Opening the page scrolled to the bottom puts the bold instruction in view first.
        Notification.WearableExtender historyExtender = new Notification.WearableExtender()
                .setStartScrollBottom(true);
        Notification pageTwo = new Notification.Builder(ctx)
                .setContentText(contentText)
                .extend(historyExtender)
                .build();

        ArrayList<Notification.Action> actions = new ArrayList<>();

        Intent replyIntent = new Intent(ctx, AWActivitySendMessageFlow.class);
        replyIntent.setData(Uri.EMPTY);
        replyIntent.putExtra(AWActivitySendMessageFlow.FROM_TUTORIAL_NOTIFICATION, true);
        PendingIntent replyActionPendingIntent = PendingIntent.getActivity(ctx, 0, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        actions.add(new Notification.Action(R.drawable.ic_reply, "Reply via SMS", replyActionPendingIntent));

        Intent intent = new Intent(ctx, AWOpenOnPhoneService.class);
        intent.setData(Uri.EMPTY);
        intent.putExtra(INTENT_OPEN_COFFEE_APP, true);
        PendingIntent openOnPhonePendingIntent = PendingIntent.getService(ctx, 0, intent, 0);
        actions.add(new Notification.Action(R.drawable.ic_openphone, "Open on Phone", openOnPhonePendingIntent));

        Intent onDeleteIntent = new Intent(ctx, AWCancelTutorialService.class);
        onDeleteIntent.putExtra("tutorialName", AWTutorialManager.TUTORIAL_REPLY);
        PendingIntent onDelete = PendingIntent.getService(ctx, 0, onDeleteIntent, 0);

        // The text is built in pieces so that start and end bound exactly the appended hint. For
        // example, start equals the length of the first sentence plus its two newlines.
        SpannableStringBuilder text = new SpannableStringBuilder("Are you ready to get started?\n\n");
        int start = text.length();
        text.append("Swipe left to start");
        int end = text.length();
        text.setSpan(new RelativeSizeSpan(0.8f), start, end, 0);

        Notification notification = new Notification.Builder(ctx)
                .setContentTitle("SMS from Coffee")
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(false)
                .extend(new Notification.WearableExtender()
                        .addPage(pageTwo)
                        .addActions(actions))
                .setLocalOnly(true)
                .setDeleteIntent(onDelete)
                .setPriority(Notification.PRIORITY_MAX)
                .setVibrate(new long[]{250, 250, 250})
                .build();

        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(REPLY_TUTORIAL_TAG, REPLY_NOTIFICATION_ID, notification);

        AWMessageListenerService.trackEvent("Posted Tutorial Notification", new JSONObject(), ctx);
    }

    /**
     * Cancels with the same tag and id the tutorial was posted with, then logs that the app, not
     * the user, cleared it.
     */
    public static void clearReplyTutorialNotification(Context ctx) {
        clearNotification(ctx, AWNotificationsFactory.REPLY_TUTORIAL_TAG, AWNotificationsFactory.REPLY_NOTIFICATION_ID);
        AWMessageListenerService.trackEvent("Tutorial Notification Cleared By Us", new JSONObject(), ctx);
    }

    /**
     * Both tag and id must match the pair given to notify, or nothing is cancelled.
     */
    public static void clearNotification(Context ctx, String tag, int id) {
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(tag, id);
    }

    /**
     * Renders the history as blocks of a bold sender line followed by the message text, walking
     * from the last index down to index 0. count is the shorter of the two list sizes, so lists of
     * unequal length cannot index past either one. Any exception is logged, and the text built so
     * far is returned.
     */
    private static SpannableStringBuilder createHistoryText(ReceivedSms.History history) {
        int count = Math.min(history.messages.size(), history.senders.size());
        // A truncated history starts with an ellipsis line above the oldest shown block.
        SpannableStringBuilder text = new SpannableStringBuilder(history.truncated ? "...\n\n" : "");
        try {
            for (int i = count - 1; i >= 0; --i) {
                String sender = history.senders.get(i);
                String message = history.messages.get(i);
                int len = text.length();
                String senderTitle = sender + '\n';
                text.append(senderTitle);
                // The bold span covers the sender name together with its trailing newline.
                text.setSpan(new StyleSpan(Typeface.BOLD), len, len + senderTitle.length(), 0);
                // Index 0 is rendered last, so it gets no trailing blank line.
                text.append(message + (i == 0 ? "" : "\n\n"));
            }
        } catch(Exception e){
            AWException.log(e);
        }
        return text;
    }

    /**
     * Wraps the rendered history in a second watch page that opens scrolled to its bottom, where
     * the index-0 entry sits.
     */
    private static Notification historyPage(Context ctx, ReceivedSms sms) {
        SpannableStringBuilder text = createHistoryText(sms.history);
        NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender()
                .setStartScrollBottom(true);
        return new NotificationCompat.Builder(ctx)
                .setContentText(text)
                .extend(extender)
                .build();
    }

    /**
     * When the user dismisses the card, starts AWNotificationClosedService with the contact's
     * primary number and the message. Setting the contact URI as data makes this PendingIntent
     * distinct per contact, because PendingIntent matching compares the Intent's data but not its
     * extras. FLAG_UPDATE_CURRENT then replaces the extras with the latest message.
     */
    private static PendingIntent onDeleteIntent(Context ctx, AWContact contact, String message) {
        Intent intent = new Intent(ctx, AWNotificationClosedService.class);
        intent.setData(contact.identifyingUri());
        intent.putExtra("address", contact.getPrimaryPhoneNumber());
        intent.putExtra("message", message);
        return PendingIntent.getService(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Opens the send flow with the contact itself as an extra, so AWContact must be Serializable
     * or Parcelable. The uuid is the same one reported as the notification's unique id in the
     * analytics event.
     */
    private static NotificationCompat.Action replyAction(Context ctx, AWContact contact, UUID uuid) {
        Intent replyIntent = new Intent(ctx, AWActivitySendMessageFlow.class);
        replyIntent.setData(contact.identifyingUri());
        replyIntent.putExtra("contactForReply", contact);
        replyIntent.putExtra("uuid", uuid.toString());
        PendingIntent replyActionPendingIntent =
                PendingIntent.getActivity(ctx, 0, replyIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Action(
                R.drawable.ic_reply, "Reply via SMS", replyActionPendingIntent);
    }

    /**
     * Same per-contact data URI and uuid scheme as replyAction, but starts AWOpenOnPhoneService
     * with the primary number instead of an activity.
     */
    private static NotificationCompat.Action openOnPhoneAction(Context ctx, AWContact contact, UUID uuid) {
        // open on phone action
        Intent remoteIntent = new Intent(ctx, AWOpenOnPhoneService.class);
        remoteIntent.setData(contact.identifyingUri());
        remoteIntent.putExtra("address", contact.getPrimaryPhoneNumber());
        remoteIntent.putExtra("uuid", uuid.toString());
        PendingIntent openOnPhonePendingIntent = PendingIntent.getService(ctx, 0, remoteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Action(R.drawable.ic_openphone, "Open on Phone", openOnPhonePendingIntent);
    }

    /**
     * Looks through the shared map for a stored SMS whose text appears inside one of the given
     * strings.
     */
    public static void cancelNotificationByContent(Context ctx, ArrayList<String> uniques) {
        Map<String, ReceivedSms> contactIDToMessageMap = AWBackgroundViewService.getContactIDtoMessageMap();
        Set<String> contactIds = contactIDToMessageMap.keySet();
        for (String contactID : contactIds) {
            ReceivedSms sms = contactIDToMessageMap.get(contactID);
            for (String possibleMessage : uniques){
                // The test checks whether the candidate contains the stored message, so a
                // candidate with extra text around the message still matches. The first hit
                // cancels that contact's card and returns, so one call cancels at most one card.
                // The map entry itself is left in place.
                if(possibleMessage.contains(sms.message)){
                    // let's remove that one
                    NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(contactID, AWNotificationsFactory.SMS_NOTIFICATION_ID);
                    return;
                }
            }

        }
    }

    /**
     * Adds the SMS to the shared map under its canonical sender number and posts its card. The
     * card is grouped once two or more senders are present, and vibration depends on settings and
     * lock state.
     */
    public static void createSMSNotification(Context ctx, ReceivedSms sms, boolean isPhoneUnlocked) {

        boolean silencePhoneUnlocked = AWSettingsCommon.getSilenceWhenUnlocked(ctx);

        boolean shouldVibrate = true;

        // Vibration is dropped only when the silence-when-unlocked setting is on and the phone is
        // reported unlocked.
        if(silencePhoneUnlocked && isPhoneUnlocked){
            shouldVibrate = false;
        }

        Map<String, ReceivedSms> contactIDtoMessageMap = AWBackgroundViewService.getContactIDtoMessageMap();
        String canonicalizedPhonenumber = ContactsHelperShared.canonicalizePhoneNumber(sms.address);
        boolean showInGroup = false;
        // Example: A's card was posted alone and ungrouped. When B arrives, the map holds only A
        // and A differs from B, so A is re-posted grouped without vibration; after the put the
        // size is 2 and B is grouped too. Another message from A alone finds the key equal, skips
        // the re-post, replaces A's entry, and stays ungrouped.
        if (contactIDtoMessageMap.size() == 1) {
            // re-post the existing notification silently so it joins the group
            String firstContactId = contactIDtoMessageMap.keySet().iterator().next();
            if (!firstContactId.equals(canonicalizedPhonenumber)) {
                createSMSNotificationInternal(ctx, contactIDtoMessageMap.get(firstContactId), false, true);
            }
        }
        // This runs after the size check above, so the check counts the senders present before
        // this message was added.
        contactIDtoMessageMap.put(canonicalizedPhonenumber, sms);
        if (contactIDtoMessageMap.size() > 1) {
            showInGroup = true;
        }

        createSMSNotificationInternal(ctx, sms, shouldVibrate, showInGroup);
    }

    /**
     * Builds one contact's card: optional history page, reply and open-on-phone actions, custom
     * display intent and content height. It posts the card under that contact's tag, so it
     * replaces any earlier card for the same contact.
     */
    private static void createSMSNotificationInternal(Context ctx, ReceivedSms sms, boolean shouldVibrate, boolean showInGroup) {


        ArrayList<AWContact> favoriteContacts = AWSettingsCommon.getFavoriteContacts(ctx);
        AWContact toSend = sms.contact;
        // A favorite whose number matches replaces the SMS contact from here on. Its vibration
        // pattern, display name and favorite flag are then used, while the data URIs for the
        // display and delete intents still come from sms.contact.
        if (favoriteContacts != null) {
            String toSendPhone = sms.contact.getPrimaryPhoneNumber();
            for (AWContact favorite : favoriteContacts){
                String favoritePhone = favorite.getPrimaryPhoneNumber();
                if (ContactsHelperShared.samePhoneNumber(toSendPhone, favoritePhone)) {
                    toSend = favorite;
                    break;
                }
            }
        }

        boolean vibrating = false;
        long[] vibrationPattern = new long[0];
        // Uses the contact's own pattern if it has one, otherwise the default from settings. If
        // both are null, the array stays empty and vibrating stays false, so the analytics event
        // reports no vibration.
        if (shouldVibrate) {
            List<Long> vibrationPatternList = toSend.getVibrationPattern();
            if (vibrationPatternList == null) {
                vibrationPatternList = AWSettingsCommon.getDefaultVibrationPattern(ctx);
            }
            if (vibrationPatternList != null) {
                vibrating = true;
                vibrationPattern = new long[vibrationPatternList.size()];
                for (int i = 0; i < vibrationPattern.length; i++) {
                    vibrationPattern[i] = vibrationPatternList.get(i);
                }
            }
        }

        Bitmap bgBitmap = null;
        // The contact's photo bytes, if any, are decoded to become the card's background; without
        // them the background is null.
        if (sms.contactImage != null) {
            bgBitmap = BitmapFactory.decodeByteArray(sms.contactImage, 0, sms.contactImage.length);
        }

        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender()
                .setBackground(bgBitmap);

        boolean showHistory = AWSettingsCommon.getShowSMSHistory(ctx);
        if (showHistory) {
            wearableExtender.addPage(historyPage(ctx, sms));
        }


        // A fresh uuid per post links the reply action, the open-on-phone action and the analytics
        // event for this card.
        UUID uuid = UUID.randomUUID();

        ArrayList<NotificationCompat.Action> actions = new ArrayList<>();

        actions.add(replyAction(ctx, toSend, uuid));
        actions.add(openOnPhoneAction(ctx, toSend, uuid));

        wearableExtender.addActions(actions);
        // Height is measured with the same display name and message that the display activity will
        // render, so the card is sized to fit them.
        wearableExtender.setCustomContentHeight(
                AWActivitySMSNotification.getContentHeight(ctx, toSend.getDisplayName(), sms.message)
        );
        wearableExtender.setCustomSizePreset(NotificationCompat.WearableExtender.SIZE_MEDIUM);

        NotificationCompat.Builder newBuilder = new NotificationCompat.Builder(ctx);
        if (showInGroup) {
            newBuilder.setGroup(GROUP_KEY_COFFEE_SMS_NOTIFICATIONS);
        }

        JSONObject analyticsProperties = new JSONObject();
        try {
            analyticsProperties.put("Vibrating", vibrating);
            analyticsProperties.put("Has Picture", bgBitmap != null);
            analyticsProperties.put("Showing SMS History", showHistory);
            analyticsProperties.put("From Favorite Contact", toSend.getIsFavorite());
            analyticsProperties.put("Notification Unique ID", uuid.toString());

            AWMessageListenerService.trackEvent("Posted SMS Notification", analyticsProperties, ctx);
        }catch(Exception e){
            AWException.log(e);
        }


        Intent viewIntent = new Intent(ctx, AWActivitySMSNotification.class);
        // One display intent per sender, or every card would show the latest sender's message.
        viewIntent.setData(sms.contact.identifyingUri());
        viewIntent.putExtra(AWActivitySMSNotification.INTENT_HEADING, toSend.getDisplayName());
        viewIntent.putExtra(AWActivitySMSNotification.INTENT_BODY, sms.message);
        viewIntent.putExtra(AWActivitySMSNotification.INTENT_ANALYTICS_PROPERTIES, analyticsProperties.toString());
        PendingIntent viewPendingIntent =
                PendingIntent.getActivity(ctx, 0, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // custom view for the watch card
        wearableExtender.setDisplayIntent(viewPendingIntent);

        // With vibration off the pattern is an empty array. DEFAULT_LIGHTS keeps the default
        // light, and no other defaults are set.
        Notification notification = newBuilder
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setContentTitle(toSend.getDisplayName())
                .setContentText(sms.message)
                .setSmallIcon(R.drawable.ic_launcher)
                .setDeleteIntent(onDeleteIntent(ctx, sms.contact, sms.message))
                .setPriority(Notification.PRIORITY_MAX)
                .setVibrate(vibrationPattern)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .extend(wearableExtender)
                .build();

        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The tag must be computed the same way here and in cancelSMSNotification, or cancelling
        // would miss the card.
        String notificationKey = notificationKey(sms.contact);
        manager.notify(notificationKey, SMS_NOTIFICATION_ID, notification);
    }

    /**
     * Uses the canonical form of the contact's primary number, so different spellings of the same
     * number produce the same tag.
     */
    private static String notificationKey(AWContact contact) {
        return ContactsHelperShared.canonicalizePhoneNumber(contact.getPrimaryPhoneNumber());
    }


    /**
     * Before cancelling the contact's card, marks the stored message read on the phone when the
     * shared map has an entry for this contact's key. Both steps are skipped if no
     * NotificationManager is returned, and the map entry is not removed.
     */
    public static void cancelSMSNotification(Context ctx, AWContact contact) {
        String key = notificationKey(contact);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // mark message as read on android, if possible
        if (nm != null) {
            Map<String, ReceivedSms> contactIDtoMessageMap = AWBackgroundViewService.getContactIDtoMessageMap();
            if(contactIDtoMessageMap.containsKey(key)){
                ReceivedSms sms = contactIDtoMessageMap.get(key);
                String message = sms.message;
                AWMessageListenerService.markSMSRead(ctx, key, message);
            }

            nm.cancel(key, SMS_NOTIFICATION_ID);
        }
    }
}
