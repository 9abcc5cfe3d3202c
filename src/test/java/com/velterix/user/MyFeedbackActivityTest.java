/*
 * Drives the feedback screen under Robolectric and checks what reaches the test server that
 * ServerTestBase provides. Pictures are made as small one-colour JPEG files and fed in through the
 * add tile, the gallery choice in its dialog and a faked result for the ACTION_PICK request. A
 * picture counts as ready once one more file appears in the screen's external cache directory. The
 * tests then submit, restore a camera photo from saved state, or delete a picture, and assert on
 * toasts, grid children, cache files and the server's recorded feedback fields.
 */
package com.velterix.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.GridView;

import com.velterix.ServerTestBase;
import com.velterix.scene3d.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Feedback: text, e-mail and pictures from the gallery posted to userFeedback; an empty one is refused. */
public class MyFeedbackActivityTest extends ServerTestBase {

	/**
	 * Writes a 64×48 bitmap filled with one colour as a JPEG at quality 90 into the app's files
	 * directory and returns the file, which the tests hand back as a file URI.
	 */
	private File picture(String name, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = new File(app.getFilesDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	/** Taps the add tile, picks 图库 and returns the picture as the gallery would. */
	private void addFromGallery(MyFeedbackActivity screen, GridView grid, File file) throws Exception {
		// The add tile is taken as the grid's last child, so this helper depends on the tile
		// staying last as pictures are added before it.
		grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.my_feedback_gridview_item_pic).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.headimage_gallery).performClick();
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The cache count is read before the result is delivered and then polled. Waiting for
		// exactly one more file shows that this picture, not an earlier one, was stored.
		final int before = screen.getExternalCacheDir().list().length;
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		waitFor(() -> screen.getExternalCacheDir().list().length == before + 1);
	}

	@Test
	public void postsTextEmailAndTwoPicturesAndRefusesAnEmptyOne() throws Exception {
		// Pins the resource id because the tile's drawable URI embeds it in decimal (0x7f02014c is
		// 2130837836). The test fails here first if the resource ids change.
		assertEquals(0x7f02014c, R.drawable.my_feedback_add_pic); // the add tile is loaded as "drawable://2130837836"
		final MyFeedbackActivity screen = Robolectric.buildActivity(MyFeedbackActivity.class).setup().visible().get();
		final GridView grid = (GridView) screen.findViewById(R.id.my_feedback_gridView1);

		// With nothing typed and no picture added, submitting is refused at once with a toast.
		screen.findViewById(R.id.my_feedback_submit).performClick();
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());

		((EditText) screen.findViewById(R.id.my_feedback_edit)).setText("场景加载太慢");
		((EditText) screen.findViewById(R.id.my_feedback_email)).setText("wang@example.com");
		addFromGallery(screen, grid, picture("a.jpg", Color.RED));
		addFromGallery(screen, grid, picture("b.jpg", Color.BLUE));
		// Three children are the two pictures plus the add tile.
		waitFor(() -> grid.getChildCount() == 3);

		screen.findViewById(R.id.my_feedback_submit).performClick();
		// Success is observed through the screen finishing; only then are the toast and the single
		// recorded post checked.
		waitFor(() -> screen.isFinishing());
		assertEquals("您的反馈已提交，我们会尽快解决您的问题", ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.feedbacks().size());
		Map<String, String> posted = server.feedbacks().get(0);
		assertEquals("场景加载太慢", posted.get("content"));
		assertEquals("wang@example.com", posted.get("email"));
		// files counts the two attached pictures.
		assertEquals("2", posted.get("files"));
		assertEquals("2", posted.get("type"));
	}

	@Test
	public void aPhotoTakenWhileTheAppWasEndedIsStillAttached() throws Exception {
		// the camera wrote its photo while the system had ended the app; the screen comes back with the state it saved
		File photo = new File(app.getExternalFilesDir("").getPath() + "/camera/1465000000000.jpg");
		// The photo sits in a camera folder under the external files directory, and the saved
		// state's IconUri points the restored screen at it.
		photo.getParentFile().mkdirs();
		Files.copy(picture("photo.jpg", Color.GREEN).toPath(), photo.toPath());
		Bundle state = new Bundle();
		state.putString("IconUri", Uri.fromFile(photo).toString());
		final MyFeedbackActivity screen = Robolectric.buildActivity(MyFeedbackActivity.class).setup(state).visible().get();
		// Called directly with request code 0 and no data, the screen attaches the photo from the
		// restored URI, which the single cache file then shows.
		screen.onActivityResult(0, Activity.RESULT_OK, null);
		waitFor(() -> screen.getExternalCacheDir().list().length == 1);
	}

	@Test
	public void deletingAPictureThatCouldNotBeReadKeepsTheOthers() throws Exception {
		final MyFeedbackActivity screen = Robolectric.buildActivity(MyFeedbackActivity.class).setup().visible().get();
		final GridView grid = (GridView) screen.findViewById(R.id.my_feedback_gridView1);
		// the first picture is gone before it is read, so it is shown but not saved for upload
		grid.getChildAt(0).findViewById(R.id.my_feedback_gridview_item_pic).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.headimage_gallery).performClick();
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		// gone.jpg is never written, so the picked URI names a missing file. The screen still adds
		// a tile for it (two children) but stores nothing in the cache.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(app.getFilesDir(), "gone.jpg"))));
		waitFor(() -> grid.getChildCount() == 2);
		addFromGallery(screen, grid, picture("b.jpg", Color.BLUE));
		waitFor(() -> grid.getChildCount() == 3);

		grid.getChildAt(0).findViewById(R.id.my_feedback_gridview_item_delete).performClick();
		waitFor(() -> grid.getChildCount() == 2);
		// Deleting the unreadable first picture leaves the readable one's cache file in place.
		assertEquals(1, screen.getExternalCacheDir().list().length);
	}
}
