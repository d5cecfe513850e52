/*
 * Holds one contact's identity, favorite flag, relationship, canned replies and vibration pattern
 * as a Serializable model, and loads the contact's photo from one of two places. From the contacts
 * provider it tries the full display photo first and falls back to the thumbnail data row;
 * createThumbnailAsset turns that result into a 200x200 JPEG Asset for the wearable data layer.
 * From app-private storage it reads a file named after the contact ID, and getBitmap caches that
 * in a transient field. IDs and preferences are filled in through setters after construction.
 */
package com.cymenex.coffee.models;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.cymenex.coffee.AWLog;
import com.cymenex.coffee.AssetRepository;
import com.cymenex.coffee.utils.ContactsHelperShared;
import com.google.android.gms.wearable.Asset;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class AWContact implements Serializable {
    /**
     * A value of -1 means unset; hasImage counts only positive thumbnail or photo IDs as an image.
     */
    long contactID = -1;
    long thumbnailID = -1;
    long photoID = -1;
    boolean isFavorite = false;

    String displayName;
    String primaryPhoneNumber;
    AWRelationship relationship = AWRelationship.UNKNOWN;
    ArrayList<String> customReplies = new ArrayList<>();
    /**
     * Null means no custom pattern, and equals treats two nulls as equal.
     */
    ArrayList<Long> vibrationPattern = null;

    private static final String CONTACT_IMAGE_NAME_PREFIX = "contact_";

    /**
     * Filled lazily by getBitmap; equals checks only whether each side has a bitmap, never the
     * pixels.
     */
    transient Bitmap photoBitmap = null;  // Not serialized with the contact

    public AWContact(long _contactID, String _contactName, String _phoneNum)
    {
        contactID = _contactID;
        displayName = _contactName;
        primaryPhoneNumber = _phoneNum;
    }

    /**
     * Based on object identity rather than field values, so two contacts with equal fields can get
     * different IDs.
     */
    public int getObjectId() {
        return super.hashCode();
    }

    /**
     * Expects non-null displayName and primaryPhoneNumber on this object, since they are
     * dereferenced directly.
     */
    public boolean equals(AWContact c){
        return (this == c || (
                contactID == c.contactID
                        && thumbnailID == c.thumbnailID
                        && isFavorite == c.isFavorite
                        && displayName.equals(c.displayName)
                        && primaryPhoneNumber.equals(c.primaryPhoneNumber)
                        && relationship.equals(c.relationship)
                        && customReplies.equals(c.customReplies)
                        && (vibrationPattern == null ? c.vibrationPattern == null : vibrationPattern.equals(c.vibrationPattern))
                        && !(photoBitmap == null && c.photoBitmap != null || photoBitmap != null && c.photoBitmap == null)
        ));
    }

    public long getContactID() {
        return contactID;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Splitting on single spaces yields empty words for doubled spaces, which are skipped; e.g.
     * "mary ann van dyke" gives "mavd", truncated to "mav", returned as "MAV".
     */
    public String getDisplayInitials(){
        String[] namesArray = getDisplayName().split(" ");
        StringBuilder initialsBuilder = new StringBuilder(3);

        //Appends the first char. in given word.
        for (int i = 0; i < namesArray.length; i++)
            if (!namesArray[i].isEmpty())
                initialsBuilder.append(namesArray[i].substring(0,1));

        String initials = initialsBuilder.toString();

        if(initials.length() > 3){
            initials = initials.substring(0,3);
        }
        return initials.toUpperCase();
    }

    public boolean getIsFavorite(){
        return isFavorite;
    }

    public String getPrimaryPhoneNumber() {
        return primaryPhoneNumber;
    }

    public AWRelationship getRelationship() {
        return relationship;
    }

    public ArrayList<String> getCustomReplies() {
        return customReplies;
    }

    public ArrayList<Long> getVibrationPattern() {
        return vibrationPattern;
    }

    /**
     * For example, contact ID 42 gives "contact_42", the file name getThumbnailBitmapFromDisk
     * opens.
     */
    public String getContactDiskImageName() { return CONTACT_IMAGE_NAME_PREFIX + String.valueOf(getContactID()); }

    public boolean hasImage() {
        return (thumbnailID > 0 || photoID > 0);
    }

    /**
     * The URI's scheme-specific part is the canonicalized phone number, so the identity follows
     * the number rather than the contact ID.
     */
    public Uri identifyingUri() {
        return Uri.fromParts("coffeecontact", ContactsHelperShared.canonicalizePhoneNumber(getPrimaryPhoneNumber()), null);
    }

    public enum AWRelationship {
        UNKNOWN("Relationship"), PARTNER("Partner"), PARENT("Parent"), CHILD("Child"), SIBLING("Sibling"), FRIEND("Friend"), CO_WORKER("Co-Worker");

        private String value;

        AWRelationship(String _val)
        {
            value = _val;
        }

        public String toString() {
            return value;
        }

        /**
         * Compares by label text, so constants with the same label count as equal.
         */
        public boolean equals(AWRelationship rhv) {
            return (value == null && rhv == null || value != null && rhv != null && value.equals(rhv.value));
        }
    }

    /**
     * Single column, so getBlob(0) below reads the photo bytes.
     */
    private final static String[] PHOTO_BITMAP_PROJECTION = new String[] {
            ContactsContract.CommonDataKinds.Photo.PHOTO
    };

    /**
     * Loads a contact's photo from the contacts provider
     * @param context
     * @return loaded bitmap or null
     */
    public final Bitmap getThumbnailBitmapFromContacts(Context context) {
        Bitmap contactDisplayPhoto = null;
        ContentResolver cr = context.getApplicationContext().getContentResolver();
        /*
          Retrieve HD photo if possible. If not, fallback to thumbnail.
         */
        Uri displayPhotoURI = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactID);
        InputStream displayPhotoInputStream = null;
        try {
            // Passing true requests the high-resolution display photo; a failure is logged and
            // leaves the stream null, which selects the thumbnail path.
            displayPhotoInputStream = ContactsContract.Contacts.openContactPhotoInputStream(cr,
                    displayPhotoURI, true);
        } catch (Exception e) {
            AWLog.e("Can't get HD contact photo");
        }
        if (displayPhotoInputStream != null) {
            contactDisplayPhoto = BitmapFactory.decodeStream(displayPhotoInputStream);
            try {
                displayPhotoInputStream.close();
            } catch (Exception e) {
                AWLog.e("Can't close HD contact photo");
            }
        }
        else if (thumbnailID != -1) {
            // thumbnailID is a Data row ID, queried for its PHOTO blob.
            Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, thumbnailID);
            Cursor c = context.getContentResolver().query(
                    uri, PHOTO_BITMAP_PROJECTION, null, null, null);
            try {
                // An empty result makes moveToFirst false, so null is returned.
                if (c != null && c.moveToFirst()) {
                    byte[] thumbnailBytes = c.getBlob(0);
                    if (thumbnailBytes != null) {
                        contactDisplayPhoto = BitmapFactory.decodeByteArray(thumbnailBytes, 0,
                                thumbnailBytes.length);
                    }
                }
            } finally {
                // Runs in finally so the cursor is closed even if decoding throws.
                if (c != null) {
                    c.close();
                }
            }
        }
        return contactDisplayPhoto;
    }

    public Asset createThumbnailAsset(Context context) {
        Bitmap contactBitmap = getThumbnailBitmapFromContacts(context);
        Asset contactBitmapAsset = null;
        if (contactBitmap != null) {
            final int THUMBNAIL_SIZE = 200;
            // Forces 200x200 regardless of the source aspect ratio; false disables filtering.
            contactBitmap = Bitmap.createScaledBitmap(contactBitmap, THUMBNAIL_SIZE, THUMBNAIL_SIZE, false);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            // Quality 100 is the highest JPEG quality setting.
            contactBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteStream);
            contactBitmapAsset = Asset.createFromBytes(byteStream.toByteArray());
        }
        return contactBitmapAsset;
    }

    public Bitmap getThumbnailBitmapFromDisk(Context context) { 
        Bitmap image = null;
        long contactID = getContactID();
        // Rejects the default -1; an ID of 0 still attempts a read.
        if (contactID > -1) {
            try {
                // A missing or unreadable file throws, which is logged, and null is returned.
                FileInputStream fis = context.openFileInput(this.getContactDiskImageName());
                image = BitmapFactory.decodeStream(fis);
                fis.close();
            } catch (Exception e) {
                AWLog.e("Error loading contact bitmap: " + e.getMessage());
            }
        } else {
            AWLog.e("Contact ID is invalid");
        }
        return image;
    }

    public Bitmap getBitmap(Context context) {
        // Only a non-null result is cached, so after a failed read the next call tries the disk
        // again.
        if (photoBitmap == null) {
            photoBitmap = getThumbnailBitmapFromDisk(context);
        }
        return photoBitmap;
    }

    public void getBitmapAsync(Context context, AssetRepository.LoadBitmapListener listener) {
        AssetRepository.loadContactBitmapAsync(context, this, listener);
    }

    public void setThumbnailID(long thumbnailID) {
        this.thumbnailID = thumbnailID;
    }

    public void setPhotoID(long photoID) {
        this.photoID = photoID;
    }

    public void setIsFavorite(boolean isFavorite){
        this.isFavorite = isFavorite;
    }

    public void setRelationship(AWRelationship relationship) {
        this.relationship = relationship;
    }

    /**
     * Stores the caller's list itself, so later changes made through that reference show up here.
     */
    public void setCustomReply(ArrayList<String> customReplies) {
        this.customReplies = customReplies;
    }

    public void setVibrationPattern(ArrayList<Long> vibrationPattern) {
        this.vibrationPattern =vibrationPattern;
    }

    public static interface LoadBitmapListener {
        void onLoaded(Bitmap bitmap);
        void onErrorLoading();
    }
}
