/*
 * Creates an area from the home's add button. An album picture comes back as an activity result
 * for a PNG file the test wrote, and Group 1 is picked. The test checks the gateway's members, the
 * tables and the saved picture file. It then renames the area from its row and checks that the
 * gateway members, the table row and the picture all move to the new name.
 */
package com.branotro.ilightsinv2;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import com.branotro.ilightsinv2.activity.AreaEditActivity;
import com.branotro.ilightsinv2.activity.MainActivity;
import com.branotro.ilightsinv2.util.ImageFileUtils;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An area made on the home's add entry (name, album picture, a group), then renamed from its row. */
@RunWith(RobolectricTestRunner.class)
public class AreaEditTest extends AreaScreens {
    @Test
    public void areaIsCreatedWithPictureAndGroupThenRenamed() throws Exception {
        MainActivity main = syncedHome();
        // The picture dialog asks for camera and storage permissions, so they are granted before
        // the image is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AreaEditActivity edit = openAdd(main);

        // The album's answer: a picture file the test made.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // An 8x8 bitmap is enough for the editor to decode and save a picture.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = Uri.fromFile(picked);
        // Registering the stream lets the editor's content resolver read the picked Uri. The
        // stream is read once, so the picture can be picked only once per test.
        shadowOf(edit.getContentResolver()).registerInputStream(uri, new FileInputStream(picked));
        edit.findViewById(R.id.areaEditImage).performClick();
        latestDialog().findViewById(R.id.textView_album).performClick();
        Intent album = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, album.getAction());
        // The result is handed straight back to the editor as if the album had returned this Uri.
        shadowOf(edit).receiveResult(album, Activity.RESULT_OK, new Intent().setData(uri));

        pickDevices(edit, "Group 1");
        save(main, edit, "Kitchen");
        await(() -> tableAreas().contains("Kitchen"));
        // The area must hold exactly the one member pair {0x0003, 0xFF}.
        assertMembers("Kitchen", List.of(new int[]{0x0003, 0xFF}));
        assertTrue(ImageFileUtils.getPictureFile(main, "AreaImage", "Kitchen").exists());

        // Rename only: the gateway keeps the members under the new name, and so do the tables and the picture.
        areaMenu(main, "Kitchen", R.id.areaDialogEdit);
        AreaEditActivity rename = open(AreaEditActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("Kitchen", ((EditText) rename.findViewById(R.id.areaEditName)).getText().toString());
        save(main, rename, "Pantry");
        await(() -> tableAreas().contains("Pantry") && !tableAreas().contains("Kitchen"));
        assertMembers("Pantry", List.of(new int[]{0x0003, 0xFF}));
        assertTrue(ImageFileUtils.getPictureFile(main, "AreaImage", "Pantry").exists());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Compares pairs in order and by value, since int[] has no value equality. It throws if no
     * gateway area has that name.
     */
    private static void assertMembers(String name, List<int[]> members) {
        List<int[]> held = standInArea(name).members;
        assertEquals(members.size(), held.size());
        for (int i = 0; i < members.size(); i++) {
            assertEquals(members.get(i)[0], held.get(i)[0]);
            assertEquals(members.get(i)[1], held.get(i)[1]);
        }
    }
}
