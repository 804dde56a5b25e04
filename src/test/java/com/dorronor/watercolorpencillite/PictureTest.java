/*
 * Checks how the activity takes a picked image, saves and shares pictures, and announces saved
 * files. A content provider under the authority pictures answers each row name with a chosen
 * cursor or file, so each branch of the pick handling can be reached. Each case is judged by the
 * engine call or the toast it leads to.
 */
package com.dorronor.watercolorpencillite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/** Picking, saving, sharing and media-scanning pictures. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureTest {
	/** Picture rows by last path segment: "data" and "nullpath" give DATA, "name", "empty" and "unreadable" DISPLAY_NAME. */
	public static class Pictures extends ContentProvider {
		/**
		 * The PNG that the name row opens, written by startWithPictures.
		 */
		static File png;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			String row = uri.getLastPathSegment();
			// The none row returns no cursor at all.
			if (row.equals("none")) return null;
			// The nameless row offers only TITLE, so neither DATA nor DISPLAY_NAME is present.
			String column = row.equals("data") || row.equals("nullpath") ? MediaStore.MediaColumns.DATA
					: row.equals("nameless") ? MediaStore.MediaColumns.TITLE : MediaStore.MediaColumns.DISPLAY_NAME;
			MatrixCursor cursor = new MatrixCursor(new String[] {column});
			// The data row gives a path, nullpath gives a null DATA value, and every other row
			// gives the name picture.png.
			cursor.addRow(new Object[] {row.equals("data") ? "/storage/picture.jpg" : row.equals("nullpath") ? null : "picture.png"});
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// The empty row opens a file with no content, created beside the PNG.
			if (uri.getLastPathSegment().equals("empty")) return ParcelFileDescriptor.open(new File(png.getParentFile(), "empty"),
					ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
			// Only the name row opens the PNG; any other row, unreadable among them, throws.
			if (!uri.getLastPathSegment().equals("name")) throw new FileNotFoundException(uri.toString());
			return ParcelFileDescriptor.open(png, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
	}

	/**
	 * Writes a 4 by 4 PNG so the file holds real image bytes.
	 */
	private static File png(File file) throws IOException {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	private static WaterColorPencilLite startWithPictures() throws IOException {
		WaterColorPencilLite activity = Phone.start().get();
		Pictures.png = png(new File(activity.getCacheDir(), "picture.png"));
		Robolectric.setupContentProvider(Pictures.class, "pictures");
		return activity;
	}

	/**
	 * Starts the picker, answers it with the URI and runs the posted work, then returns the picker
	 * intent.
	 */
	private static Intent pick(WaterColorPencilLite activity, String uri) {
		activity.pickImageFile();
		Intent picker = shadowOf(activity).getNextStartedActivity();
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
		shadowOf(Looper.getMainLooper()).idle();
		return picker;
	}

	@Test
	public void pickedPictureReachesTheEngine() throws IOException {
		WaterColorPencilLite activity = startWithPictures();
		// A file URI's path is decoded, so %20 reaches the engine as a space.
		Intent picker = pick(activity, "file:///sdcard/My%20Picture.png");
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertEquals("image/*", picker.getType());
		pick(activity, "content://pictures/data");
		// With only a display name available, the content is copied to tempPic.jpg in the app's
		// files and that path is passed on.
		pick(activity, "content://pictures/name");
		String temp = activity.getFileStreamPath("tempPic.jpg").getPath();
		Phone.waitFor(() -> Phone.engineCalls().containsAll(java.util.Arrays.asList(
				"onCallbackPickImageFile(/sdcard/My Picture.png)",
				"onCallbackPickImageFile(/storage/picture.jpg)",
				"onCallbackPickImageFile(" + temp + ")")));
		// The copy must not be empty.
		assertTrue(new File(temp).length() > 0);
	}

	@Test
	public void unusablePicturesShowAToast() throws IOException {
		WaterColorPencilLite activity = startWithPictures();
		// Each pair is a URI and the toast expected for it; none of them reaches the engine.
		String[][] toasts = {
				{"content://pictures/none", "Cannot Find Selected Image Data"},
				{"content://pictures/nameless", "Cannot Load Selected Image Content"},
				{"content://pictures/unreadable", "Cannot Load Selected Image Content (not Reachable)"},
				{"content://pictures/empty", "Cannot Load Selected Image Content (not Reachable)"},
				{"content://pictures/nullpath", "Cannot Load Selected Image Content with Path"},
				{"file:///sdcard/picture.gif", "Only JPG, PNG Image Files are supported"}};
		for (String[] toast : toasts) {
			pick(activity, toast[0]);
			// The URI serves as the failure message, naming the failing case.
			assertEquals(toast[0], toast[1], ShadowToast.getTextOfLatestToast());
		}
		assertFalse(Phone.engineCalls().toString().contains("onCallbackPickImageFile"));
	}

	@Test
	public void saveImageAsksForStorageThenOffersTheChoice() {
		WaterColorPencilLite activity = Phone.start().get();
		activity.checkPermissionAndPopupShareImage();
		// The first call asks for write access, and a denial shows the denied message.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		activity.onRequestPermissionsResult(WaterColorPencilLite.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE,
				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(activity.getString(R.string.msg_write_external_denied), ShadowToast.getTextOfLatestToast());

		// Once the permission is granted, the save dialog opens directly, and item 1 leads to
		// onCallbackSaveImage(1).
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.checkPermissionAndPopupShareImage();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Save Image", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Phone.waitFor(() -> Phone.engineCalls().contains("onCallbackSaveImage(1)"));
	}

	@Test
	public void sharedImageIsDeletedWhenTheChooserReturns() throws IOException {
		WaterColorPencilLite activity = Phone.start().get();
		File image = png(new File(activity.getCacheDir(), "share.png"));
		activity.shareImageFile(image.getPath());
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The chooser wraps the ACTION_SEND intent.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("WaterColorPencil Lite Made this Image", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("WaterColorPencil Lite Made this Image", send.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(image.exists());
		// A chooser result with null data still deletes the shared file.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
		assertFalse(image.exists());
	}

	@Test
	public void savedImageGoesIntoMediaStoreAndIsAnnounced() throws IOException {
		WaterColorPencilLite activity = Phone.start().get();
		// The file sits under WaterColorPencil in the app's external files folder, and updateMedia
		// is given only its name.
		png(new File(activity.getExternalFilesDir(null), "WaterColorPencil/saved.png"));
		assertTrue(activity.updateMedia("saved.png"));
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertTrue(scan.getDataString().startsWith("content://media/"));

		// The toast reads Image Saved, not the file name passed in.
		activity.showTextToast("saved.png");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Image Saved", ShadowToast.getTextOfLatestToast());
	}
}
