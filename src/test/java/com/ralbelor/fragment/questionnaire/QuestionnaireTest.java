/*
 * Drives questionnaires the way the nurse does: the start screen chooses the patient and facility,
 * and QuestionnaireActivity shows the form as tabs in a pager. start, open and form build these
 * activities from recorded intents. type and tabs reach into the form's questions and tabs, and
 * submit runs the upload and returns the answers the server stored. Some tests first edit the
 * stored questionnaire JSON with openChanged to reach one case. Others fake the camera and review
 * screens to check attached photos, link downloads and the content URIs handed to other apps.
 */
package com.ralbelor.fragment.questionnaire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.EditText;

import com.ralbelor.R;
import com.ralbelor.TestServer;
import com.ralbelor.activity.PictureReviewActivity;
import com.ralbelor.activity.QuestionnaireActivity;
import com.ralbelor.activity.SearchPatientActivity;
import com.ralbelor.activity.StartQuestionnaireActivity;
import com.ralbelor.db.model.ProcedureModel;
import com.ralbelor.adapter.PagerAdapter;
import com.ralbelor.fragment.QuestionnaireTabFragment;
import com.ralbelor.procedure.PictureElement;
import com.ralbelor.procedure.SingleSelectElement;
import com.ralbelor.procedure.TableHeaderElement;
import com.ralbelor.procedure.TextEntryElement;
import com.ralbelor.util.ActivityUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Questionnaires from the start screen, as the nurse: start, fill, draft, submit. */
@RunWith(RobolectricTestRunner.class)
public class QuestionnaireTest {

    /** FileProvider keeps the folders of the first test that asked it, and each test has folders of its own. */
    @Before
    public void forgetTheFileProviderFolders() throws Exception {
        // The field is private, so it is reached by reflection. The map is static, which is why
        // get takes null.
        Field folders = FileProvider.class.getDeclaredField("sCache");
        folders.setAccessible(true);
        ((Map<?, ?>) folders.get(null)).clear();
    }

    /** Signs in as the nurse and opens the start screen with the home screen's extras, as FormFragment does. */
    private static StartQuestionnaireActivity start(long procedureId) {
        // The sign-in intent is copied so its extras travel with the procedure id.
        Intent start = new Intent(TestServer.signIn("nurse", "nurse-pass")).putExtra("procedure_id", procedureId);
        return Robolectric.buildActivity(StartQuestionnaireActivity.class, start).setup().get();
    }

    private static QuestionnaireFragment form(Intent next) {
        // The fragment is looked up by the tag the activity gives it.
        QuestionnaireActivity q = Robolectric.buildActivity(QuestionnaireActivity.class, next).setup().get();
        return (QuestionnaireFragment) q.getSupportFragmentManager().findFragmentByTag("questionnaire_fragment");
    }

    /**
     * Types the patient id, presses begin and builds the form from the intent the start screen
     * recorded. The first test of submit and the profile test reuse these package-private helpers.
     */
    static QuestionnaireFragment open(long procedureId, String patientId) {
        StartQuestionnaireActivity s = start(procedureId);
        ((EditText) s.findViewById(R.id.edtPhoneNumber)).setText(patientId);
        s.findViewById(R.id.procedure_begin).performClick();
        return form(shadowOf(s).getNextStartedActivity());
    }

    @Test
    public void startsWithChosenFacilityAndSearchedPatient() {
        StartQuestionnaireActivity s = start(101);
        // the server's questionnaires offer typed ids only; 101 is switched to search here
        ProcedureModel model = ProcedureModel.getById(101);
        // Saved before the start screen is rebuilt below, because the rebuilt screen reads the
        // option during setup.
        model.patientIdOption = "search_only";
        model.save();
        // Rebuilt with the same intent so the search-only option takes effect.
        s = Robolectric.buildActivity(StartQuestionnaireActivity.class, s.getIntent()).setup().get();
        ((Spinner) s.findViewById(R.id.spnFacility)).setSelection(2); // South Clinic
        // Idling the main looper lets the spinner's selection callback run before the search
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
        s.findViewById(R.id.edtSearch).performClick();
        Intent searchIntent = shadowOf(s).getNextStartedActivity();
        SearchPatientActivity search = Robolectric.buildActivity(SearchPatientActivity.class, searchIntent).setup().get();
        ((SearchView) search.findViewById(R.id.searchView)).setQuery("Park", true);
        ListView list = search.findViewById(R.id.lvPatients);
        TestServer.waitFor(() -> list.getAdapter().getCount() > 0);
        // The click sets the search screen's result. That result is fed back to the start screen
        // by hand, which then starts the form.
        list.performItemClick(null, 0, 0);
        shadowOf(s).receiveResult(searchIntent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        Intent next = shadowOf(s).getNextStartedActivity();
        assertEquals("P-1004", next.getStringExtra("ralbelor.PatientId"));
        // 2 is the facility chosen in the spinner.
        assertEquals(2, next.getIntExtra("ralbelor.FacilityId", 0));
        QuestionnaireFragment f = form(next);
        TestServer.waitFor(() -> "Lena".equals(f.getAnswer(1001))); // filled from the patient's record
    }

    @Test
    public void aNewPatientIsNotFilledFromAnotherPatientsRecord() {
        // A partial id matches many patients, and the form must not take the first match's record.
        QuestionnaireFragment f = open(101, "P-10"); // the server's search finds P-1001 to P-1031 by this text
        // The test waits for the patient load to finish, so an empty answer means nothing was
        // filled, not that loading is still under way.
        TestServer.waitFor(() -> f.loadPatientTask != null && f.loadPatientTask.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals("", f.getAnswer(1001));
    }

    @Test
    public void offlineSearchWithoutAMatchSaysSo() {
        Intent searchIntent = new Intent(RuntimeEnvironment.getApplication(), SearchPatientActivity.class)
                .putExtras(TestServer.signIn("nurse", "nurse-pass")).putExtra("ralbelor.FacilityId", 2);
        SearchPatientActivity search = Robolectric.buildActivity(SearchPatientActivity.class, searchIntent).setup().get();
        // The network is taken away after setup and before the query, so the search runs offline.
        shadowOf(search.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null); // offline
        ((SearchView) search.findViewById(R.id.searchView)).setQuery("Nobody", true);
        View noResult = search.findViewById(R.id.tvNoResult);
        TestServer.waitFor(() -> noResult.getVisibility() == View.VISIBLE);
        // Once the no-result text shows, the loading indicator must be hidden. It is found by an
        // id from the clickdermplus R class.
        assertEquals(View.GONE, search.findViewById(com.ralbelor.clickdermplus.R.id.pgbLoading).getVisibility());
    }

    @Test
    public void resumesASavedDraft() {
        QuestionnaireFragment f = open(102, "P-1002");
        type(f, 2001, "37.2");
        // Saving a draft closes the form, so its activity is finishing.
        tabs(f).get(0).getView().findViewById(R.id.procedure_done_draft).performClick();
        assertTrue(f.getActivity().isFinishing());
        // the stored patient id takes the start screen straight to the form again
        StartQuestionnaireActivity s = Robolectric.buildActivity(StartQuestionnaireActivity.class, f.getActivity().getIntent()).setup().get();
        assertEquals("37.2", form(shadowOf(s).getNextStartedActivity()).getAnswer(2001));
    }

    /** Types into the text field of a question. */
    static void type(QuestionnaireFragment f, int questionId, String text) {
        ((TextEntryElement) f.mProcedure.getPage(questionId).element).et.setText(text);
    }

    private static List<Fragment> tabs(QuestionnaireFragment f) {
        // The pager adapter's fragments, in tab order, with the last one holding the upload
        // button.
        return ((PagerAdapter) f.mViewPager.getAdapter()).getFragments();
    }

    @Test
    public void fillsEveryElementTypeWithValidationAndFormula() {
        QuestionnaireFragment f = open(101, "P-1001");
        assertEquals(4, tabs(f).size());
        // The count covers every question in procedure 101, so a question of an unknown type that
        // was dropped would lower it.
        assertEquals(51, f.mProcedure.pages.length); // no question of an unknown type left out
        QuestionnaireTabFragment patient = (QuestionnaireTabFragment) tabs(f).get(0);
        type(f, 1001, "");
        // An empty required answer makes validate return that question.
        assertEquals(1001, patient.validate().id);
        type(f, 1001, "Max");
        assertNull(patient.validate());

        QuestionnaireTabFragment vitals = (QuestionnaireTabFragment) tabs(f).get(1);
        type(f, 1007, "400"); // above range_max 300
        assertEquals(1007, vitals.validate().id);
        type(f, 1007, "80");
        // 1009 is computed from 1007 and 1008, so with 1008 still empty it must stay empty.
        assertEquals("", f.getAnswer(1009)); // not the formula's own text while the height is missing
        type(f, 1008, "200");
        // With 1007 at 80 and 1008 at 200, question 1009 shows 20.
        assertEquals("20", f.getAnswer(1009));
    }

    /** Opens the Clinic visit for P-1001 after one question is changed in the stored questionnaire. */
    private static QuestionnaireFragment openChanged(int questionId, String key, Object value) throws Exception {
        // Signing in comes first, so the stored questionnaire edited below is the one the begin
        // button then opens.
        StartQuestionnaireActivity s = start(101);
        ProcedureModel model = ProcedureModel.getById(101);
        // The stored procedure is a JSON array of question objects. Only objects whose id matches
        // get the key set, so with no match nothing changes.
        JSONArray questions = new JSONArray(model.procedure);
        for (int i = 0; i < questions.length(); i++) {
            if (questions.getJSONObject(i).getInt("id") == questionId) questions.getJSONObject(i).put(key, value);
        }
        // Saved before begin is pressed, so the form is built from the changed JSON.
        model.procedure = questions.toString();
        model.save();
        ((EditText) s.findViewById(R.id.edtPhoneNumber)).setText("P-1001");
        s.findViewById(R.id.procedure_begin).performClick();
        return form(shadowOf(s).getNextStartedActivity());
    }

    @Test
    public void aTableWhoseQuestionnaireIdIsANumberOpens() throws Exception {
        QuestionnaireFragment f = openChanged(1303, "questionnaire_id", 103); // a number, as the Medication list's table sends it
        // The numeric 103 comes back as the child procedure id.
        assertEquals(103, ((TableHeaderElement) f.mProcedure.getPage(1303).element).getChildProcedureId());
    }

    @Test
    public void aLinkWithoutSchemeOpensWhenTapped() throws Exception {
        QuestionnaireFragment f = openChanged(1209, "url", "www.example.com/clinic");
        View link = f.mProcedure.getPage(1209).element.getViewWithoutUpdate();
        ArrayList<View> open = new ArrayList<>();
        // The view is found by its label text, so the lookup follows the app's string resource.
        link.findViewsWithText(open, f.getString(R.string.link_question_open_link), View.FIND_VIEWS_WITH_TEXT);
        open.get(0).performClick();
        // The intent carries the URL as given, without a scheme added.
        assertEquals("www.example.com/clinic", shadowOf(f.getActivity()).getNextStartedActivityForResult().intent.getDataString());
    }

    @Test
    public void aLinkWhoseFileTheServerLacksLeavesNothingInTheCache() throws Exception {
        // A URL on the server whose file does not exist.
        QuestionnaireFragment f = openChanged(1208, "url", TestServer.get().url() + "resources/missing.pdf");
        View link = f.mProcedure.getPage(1208).element.getViewWithoutUpdate();
        ArrayList<View> download = new ArrayList<>();
        link.findViewsWithText(download, f.getString(R.string.link_question_download), View.FIND_VIEWS_WITH_TEXT);
        download.get(0).performClick();
        // The download failure is reported in a dialog whose message is the server's Not Found.
        TestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Not Found".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // An empty array, not null, is expected. list() returns null for a missing folder, so the
        // cache folder must exist and hold no file.
        assertArrayEquals(new String[0], new File(f.getActivity().getExternalCacheDir(), "Link Question Cache").list());
    }

    @Test
    public void aDownloadedPdfLinkOpensThroughAUriTheViewerCanRead() throws Exception {
        QuestionnaireFragment f = openChanged(1209, "link_type", "pdf");
        // Named from procedure 101 and question 1209. It is written before the click so the button
        // finds the file already in the cache.
        File pdf = new File(f.getActivity().getExternalCacheDir(), "Link Question Cache/101_1209.pdf"); // the sign-in emptied it
        pdf.getParentFile().mkdirs();
        Files.write(pdf.toPath(), "%PDF-1.4".getBytes());
        View link = f.mProcedure.getPage(1209).element.getViewWithoutUpdate();
        ArrayList<View> open = new ArrayList<>();
        link.findViewsWithText(open, f.getString(R.string.link_question_download), View.FIND_VIEWS_WITH_TEXT);
        open.get(0).performClick();
        Uri shown = shadowOf(f.getActivity()).getNextStartedActivityForResult().intent.getData();
        assertEquals("content", shown.getScheme());
        // Reading the bytes back through the content resolver shows that the URI resolves to the
        // cached file.
        assertEquals("%PDF-1.4", new String(f.getActivity().getContentResolver().openInputStream(shown).readAllBytes()));
    }

    @Test
    public void aBooleanQuestionWithoutOptionsOffersYesAndNo() throws Exception {
        QuestionnaireFragment f = open(101, "P-1001");
        // The element is built straight from JSON that has no options, and it is given page 1104
        // as the existing page it attaches to.
        View question = SingleSelectElement.booleanElementFromJSON(f.getActivity(), f.mProcedure,
                new JSONObject("{\"id\": 1199, \"type\": \"boolean\", \"question\": \"Smoker?\"}"), f.mProcedure.getPage(1104)).getViewWithoutUpdate();
        ArrayList<View> choices = new ArrayList<>();
        question.findViewsWithText(choices, "Yes", View.FIND_VIEWS_WITH_TEXT);
        question.findViewsWithText(choices, "No", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(2, choices.size());
    }

    @Test
    public void submitLeavesTheAnswersOnTheServer() throws Exception {
        QuestionnaireFragment f = open(102, "P-1001");
        type(f, 2001, "38.5");
        // The typed text is stored with answerId -1 next to the answer.
        assertTrue(submit(f).contains("{\"id\":2001,\"answerId\":-1,\"answer\":\"38.5\"}"));
        // the next questionnaire shows the start screen again and goes to the patient chosen there
        assertEquals("P-1003", open(102, "P-1003").getPatientId());
    }

    @Test
    public void aPhotoIsAttachedOnlyWhenTheReviewKeepsIt() throws Exception {
        QuestionnaireFragment f = open(101, "P-1001");
        // Both permissions are granted up front, so tapping the camera button goes straight to its
        // dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PictureElement photo = (PictureElement) f.mProcedure.getPage(1201).element;
        // The cancelled review comes first, so a photo it left behind would show up as an extra
        // file below.
        review(f, photo, R.id.cancel);
        assertFalse(photo.isAnswered());
        review(f, photo, R.id.ok);
        assertNotNull(tabs(f).get(2).getView().findViewById(R.id.image_question_row_image)); // the Media tab shows it
        // Taken a second early, so a folder written within the same second still counts as new.
        long since = System.currentTimeMillis() - 1000;
        tabs(f).get(tabs(f).size() - 1).getView().findViewById(R.id.procedure_done_upload).performClick();
        TestServer.upload();
        // The test waits for the broadcast sent once every upload has completed, including those
        // of the questionnaire's tables.
        TestServer.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> ActivityUtil.INTENT_ACTION_ALL_UPLOADS_COMPLETED.equals(i.getAction()))); // its tables' too
        File upload = uploadedSince(since);
        // Exactly one file: the photo kept by the second review.
        assertArrayEquals(new String[] {"1201_1.jpg"}, new File(upload, "files").list()); // none for the cancelled one
        assertTrue(new File(upload, "files/1201_1.jpg").length() > 0);
        assertTrue(read(new File(upload, "answers.json")).contains("{\"id\":1201,\"images\":[{\"filename\":\"1201_1.jpg\""));
    }

    @Test
    public void theCameraIsGivenAContentUriToWriteThePhotoTo() throws Exception {
        QuestionnaireFragment f = open(101, "P-1001");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        cameraButton(f.mProcedure.getPage(1201).element.getViewWithoutUpdate()).performClick();
        // The dialog's first item leads to the camera intent checked below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(f.getActivity()).getNextStartedActivityForResult().intent;
        assertEquals("content", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
    }

    /** Camera, the camera app writes a JPEG where the app asked, then the review screen's button and its result. */
    private static void review(QuestionnaireFragment f, PictureElement photo, int button) throws IOException {
        cameraButton(photo.getViewWithoutUpdate()).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity questionnaire = shadowOf(f.getActivity());
        Intent camera = questionnaire.getNextStartedActivityForResult().intent;
        // Writes a 40×30 JPEG to the output URI, as a camera app would.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg",
                f.getActivity().getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        // The result carries no data, because the image is already at the URI the app supplied.
        questionnaire.receiveResult(camera, Activity.RESULT_OK, null);
        // After the camera, the questionnaire starts the review screen for a result.
        Intent request = questionnaire.getNextStartedActivityForResult().intent;
        PictureReviewActivity review = Robolectric.buildActivity(PictureReviewActivity.class, request).setup().get();
        // Idling lets the review screen load the image before its button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        review.findViewById(button).performClick();
        // The review's own result code and intent go back to the questionnaire, so cancel and ok
        // take their real paths.
        questionnaire.receiveResult(request, shadowOf(review).getResultCode(), shadowOf(review).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View cameraButton(View v) {
        // Depth-first search that returns the first ImageView with a click listener, or null if
        // there is none.
        if (v instanceof ImageView && v.hasOnClickListeners()) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View b = cameraButton(((ViewGroup) v).getChildAt(i));
            if (b != null) return b;
        }
        return null;
    }

    /** The stand-in's folder of the Clinic visit's upload finished since the given time (its tables upload beside it). */
    private static File uploadedSince(long since) {
        for (File d : TestServer.get().storeDir().toFile().listFiles()) {
            // The folder needs a new result.json and answers for procedure 101. The procedure
            // check skips the tables' uploads, which arrive at the same time.
            if (new File(d, "result.json").lastModified() >= since && read(new File(d, "answers.json")).contains("\"procedure_id\":101,")) return d;
        }
        return null;
    }

    /** Submits the form from its last tab, runs the upload and returns the answers.json the server stored. */
    static String submit(QuestionnaireFragment f) {
        long since = System.currentTimeMillis() - 1000; // the store is shared with earlier runs and tests
        tabs(f).get(tabs(f).size() - 1).getView().findViewById(R.id.procedure_done_upload).performClick();
        TestServer.upload();
        File[] answers = new File[1];
        TestServer.waitFor(() -> {
            File[] dirs = TestServer.get().storeDir().toFile().listFiles();
            // listFiles returns null while the store folder does not exist yet, so an empty array
            // keeps the poll going.
            for (File d : dirs == null ? new File[0] : dirs) {
                // When several answers files are new, the last one in listing order is kept.
                if (new File(d, "answers.json").lastModified() >= since) answers[0] = new File(d, "answers.json");
            }
            return answers[0] != null;
        });
        return read(answers[0]);
    }

    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()));
        } catch (IOException e) {
            // Wrapped as an unchecked exception, so read can be called inside lambdas and from
            // methods without a throws clause.
            throw new UncheckedIOException(e);
        }
    }
}
