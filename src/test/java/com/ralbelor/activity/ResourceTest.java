/*
 * Robolectric tests of the resource flow, from download to viewer. Signing in as the nurse queues
 * a DownloadService intent, which the test runs by hand until no resource is pending. It then
 * opens the status screen from the action bar and checks every row and the progress text. The text
 * helper reads header rows as "# title" and resource rows as "name: status", and open taps a named
 * row and returns the viewer intent it starts. The other tests start ResourceViewerActivity
 * directly with an intent built by viewer, for a local audio file, remote audio, a remote image
 * and a remote PDF.
 */
package com.ralbelor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.ralbelor.R;
import com.ralbelor.TestServer;
import com.ralbelor.db.model.Resource;
import com.ralbelor.service.DownloadService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The sign-in's resources are downloaded, listed on the resources screen and open in their viewers. */
@RunWith(RobolectricTestRunner.class)
public class ResourceTest {

    @Test
    public void resourcesAreDownloadedListedAndOpened() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before sign-in, so the downloads that the sign-in queues
        // already have it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeActivity home = TestServer.signInHome("nurse", "nurse-pass");
        Intent download = null;
        // Every started service is checked, and the last one whose component is DownloadService is
        // kept; other services are passed over.
        for (Intent i : shadowOf(app).getAllStartedServices()) {
            if (DownloadService.class.getName().equals(i.getComponent().getClassName())) download = i;
        }
        assertNotNull("the sign-in starts the downloads", download);
        // Robolectric does not run started services by itself, so the service is created here and
        // given the captured intent as one command with start id 1.
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        // The downloads are done once the database holds no pending resource for the nurse.
        TestServer.waitFor(() -> Resource.getPendingResources("nurse").isEmpty());

        // The download icon sits in the action bar's custom view; its click starts the status
        // screen, whose intent is captured on the next line.
        home.getSupportActionBar().getCustomView().findViewById(R.id.imgDownload).performClick();
        ResourceStatusActivity status = Robolectric.buildActivity(ResourceStatusActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ListView list = status.findViewById(R.id.resource_listview);
        List<String> rows = new ArrayList<>();
        // Every adapter position is rendered, so the section headers appear in the list between
        // the resource rows.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(text(list, i));
        assertEquals(Arrays.asList("# Pending", "# PDF", "handbook.pdf: Downloaded", "first-aid.pdf: Downloaded", "# Image",
                "clinic-map.png: Downloaded", "# Video", "welcome.mp4: Downloaded", "# Audio", "# misc.",
                "opening-hours.txt: Downloaded", "# Not Download", "old-leaflet.pdf: Download failed"), rows); // the server has no such file
        // The progress line is polled because it can change after the list is already filled.
        TestServer.waitFor(() -> ((TextView) status.findViewById(R.id.resource_progress_number)).getText().toString()
                .equals("6 of 6 files downloaded"));

        // The PDF viewer passes the file on to another activity through the "file_path" extra;
        // that file must begin with the standard "%PDF" header.
        Intent pdf = open(status, list, "handbook.pdf");
        File file = new File(shadowOf(Robolectric.buildActivity(ResourceViewerActivity.class, pdf).setup().get())
                .getNextStartedActivity().getStringExtra("file_path"));
        assertTrue(new String(Files.readAllBytes(file.toPath())).startsWith("%PDF"));
        LinearLayout picture = Robolectric.buildActivity(ResourceViewerActivity.class, open(status, list, "clinic-map.png"))
                .setup().get().findViewById(R.id.resource_view_layout);
        // For an image the viewer puts an ImageView first in its layout; a non-null drawable shows
        // that the downloaded file was loaded.
        assertNotNull(((ImageView) picture.getChildAt(0)).getDrawable());
        LinearLayout video = Robolectric.buildActivity(ResourceViewerActivity.class, open(status, list, "welcome.mp4"))
                .setup().get().findViewById(R.id.resource_view_layout);
        // The video path must be in the same directory as the downloaded PDF, so all resources
        // share one folder.
        assertEquals(file.getParent() + "/welcome.mp4", shadowOf((VideoView) video.getChildAt(0)).getVideoPath());
    }

    @Test
    public void anAudioResourceIsReleasedWhenItsScreenCloses() {
        // A one-slot array lets the listener lambda store the created player, since a lambda can
        // only capture effectively final locals.
        MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = p);
        File file = new File(Environment.getExternalStorageDirectory(), "ralbelor/resources/greeting.mp3");
        // ShadowMediaPlayer needs media info registered for a data source, or preparing it fails;
        // this is the external-storage path that the bare name should resolve to.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo());
        // Setup and then destroy run the whole lifecycle; the END state shows the player was
        // released when the screen closed.
        Robolectric.buildActivity(ResourceViewerActivity.class, viewer("greeting.mp3")).setup().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());
    }

    @Test
    public void aRemoteAudioResourcePlaysFromItsAddress() {
        String url = "https://health.example/resources/greeting.mp3";
        MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = p);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo());
        Robolectric.buildActivity(ResourceViewerActivity.class, viewer(url)).setup();
        // Given a full address, the viewer plays from it directly, with no local file; STARTED
        // shows that playback began.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player[0]).getState());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the legacy stand-in decodes even a missing file
    public void aRemoteImageIsShown() {
        // The image address points at the test server, so the viewer has to fetch it over the
        // network.
        LinearLayout picture = Robolectric.buildActivity(ResourceViewerActivity.class,
                viewer(TestServer.get().url() + "resources/clinic-map.png")).setup().get().findViewById(R.id.resource_view_layout);
        ImageView image = (ImageView) picture.getChildAt(0);
        // The bitmap arrives asynchronously, so the test polls until a BitmapDrawable with a real
        // bitmap is set.
        TestServer.waitFor(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap() != null); // setImageBitmap(null) also sets a drawable
    }

    @Test
    public void aRemotePdfOpensFromItsAddress() {
        String url = TestServer.get().url() + "resources/handbook.pdf";
        // A remote PDF is not downloaded here: the next activity gets the address unchanged in its
        // "url" extra.
        Intent pdf = shadowOf(Robolectric.buildActivity(ResourceViewerActivity.class, viewer(url)).setup().get())
                .getNextStartedActivity();
        assertEquals(url, pdf.getStringExtra("url"));
    }

    /** The viewer's intent for a resource name, as the resources screen and the web views start it. */
    private static Intent viewer(String name) {
        // The same extra carries either a bare file name or a full URL, and the viewer chooses
        // local or remote from it.
        return new Intent(RuntimeEnvironment.getApplication(), ResourceViewerActivity.class)
                .putExtra("INTENT_ACTION_RESOURCE_URL", name);
    }

    private static String text(ListView list, int position) {
        // Passing a null convertView makes the adapter build a fresh row, so its text reflects
        // only this position.
        View row = list.getAdapter().getView(position, null, list);
        // Header rows are plain TextViews, while resource rows contain separate name and status
        // views.
        return row instanceof TextView ? "# " + ((TextView) row).getText()
                : ((TextView) row.findViewById(R.id.resource_row_name)).getText() + ": "
                + ((TextView) row.findViewById(R.id.resource_row_status)).getText();
    }

    /** Taps the row of the resource and returns the viewer intent it starts. */
    private static Intent open(ResourceStatusActivity status, ListView list, String name) {
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            View row = a.getView(i, null, list);
            // Header rows have no name view, so the null check skips them before the cast.
            if (row.findViewById(R.id.resource_row_name) != null
                    && name.contentEquals(((TextView) row.findViewById(R.id.resource_row_name)).getText())) {
                // The position is also passed as the row id, matching how the list reports a
                // click.
                list.performItemClick(row, i, i);
                return shadowOf(status).getNextStartedActivity();
            }
        }
        // Reaching the end means no resource row had that name, and the test fails.
        throw new AssertionError("no row " + name);
    }
}
