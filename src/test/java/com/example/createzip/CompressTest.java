/*
 * Robolectric tests that drive the compression flow end to end. Show_File collects the chosen
 * files and folders and passes their paths to Choose_Folder in the "compress_file" list extra.
 * Choose_Folder then picks a target folder, a name and a format, writes the archive and offers to
 * open the result in File_Manage. Every test starts from the tree built in setUp and checks
 * screens, dialogs and archive entries. Several steps finish later, so the tests poll with
 * TestSupport.waitFor before asserting.
 */
package com.example.createzip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import SoltaRia.helper_SharedPreferences;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.filemanage.File_Manage;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import ws.galvatro.zx0jl.R;
import ws.galvatro.zx0jl.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class CompressTest {

    /**
     * Storage root from TestSupport.phone(); every expected path string is built from it.
     */
    private File root;
    private File docs;

    /**
     * Builds docs/a.txt, docs/sub/b.txt, c.txt, Notes.md and an empty out folder; the entry counts
     * and folder lists asserted below depend on exactly this tree.
     */
    @Before
    public void setUp() throws Exception {
        root = TestSupport.phone();
        docs = new File(root, "docs");
        TestSupport.write(new File(docs, "a.txt"), "alpha");
        TestSupport.write(new File(docs, "sub/b.txt"), "beta beta");
        TestSupport.write(new File(root, "c.txt"), "gamma");
        TestSupport.write(new File(root, "Notes.md"), "n");
        new File(root, "out").mkdirs();
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Wraps the paths in the "compress_file" string-list extra, the same extra Show_File sends.
     */
    private Choose_Folder chooseFolder(String... chosen) {
        Intent intent = new Intent().putStringArrayListExtra("compress_file", new ArrayList<String>(Arrays.asList(chosen)));
        return chooseFolder(intent);
    }

    private static Choose_Folder chooseFolder(Intent intent) {
        Choose_Folder screen = Robolectric.buildActivity(Choose_Folder.class, intent).setup().get();
        // Choose_Folder shows its loading dialog while it lists folders, so waiting for it to
        // close keeps tests from reading a half-filled list.
        TestSupport.waitFor(() -> !screen._loadingDialog.isShowing());
        return screen;
    }

    private static ListView folders(Choose_Folder screen) {
        return screen.findViewById(R.id.tab_show_directory_list);
    }

    /**
     * Maps each entry name to its full text: the "\\A" delimiter makes next() return the whole
     * stream, and next() would throw on an empty entry, so every entry written here has content.
     */
    private static Map<String, String> entries(File zip) throws Exception {
        Map<String, String> entries = new HashMap<String, String>();
        ZipFile file = new ZipFile(zip);
        for (ZipEntry entry : java.util.Collections.list(file.entries())) {
            InputStream in = file.getInputStream(entry);
            entries.put(entry.getName(), new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            in.close();
        }
        file.close();
        return entries;
    }

    @Test
    public void pickingFilesAndAFolderHandsThemToChooseFolder() {
        Show_File screen = Robolectric.buildActivity(Show_File.class).setup().get();
        ListView list = screen.findViewById(R.id.show_file_list);
        // Folder rows carry the file drawable and plain files the all_file drawable.
        assertEquals(R.drawable.file, ((Map<?, ?>) list.getAdapter().getItem(TestSupport.position(list, "docs"))).get("file_img"));
        assertEquals(R.drawable.all_file, ((Map<?, ?>) list.getAdapter().getItem(TestSupport.position(list, "c.txt"))).get("file_img"));

        // A tap toggles a file's selection, so Notes.md tapped twice ends unchosen, and a long
        // press chooses a folder; the chosen list keeps the order of the taps.
        TestSupport.click(list, "c.txt");
        TestSupport.click(list, "Notes.md");
        TestSupport.click(list, "Notes.md");
        assertTrue(TestSupport.longClick(list, "docs"));
        String c = root.getPath() + "/c.txt";
        String folder = root.getPath() + "/docs";
        assertEquals(View.VISIBLE, screen.findViewById(R.id.chosen_layout).getVisibility());
        // The banner puts ";" after each chosen path, and tapping it lists the paths one per line
        // in a dialog.
        assertEquals(c + ";" + folder + ";", text(screen, R.id.chosen_textview));
        screen.findViewById(R.id.chosen_textview).performClick();
        assertEquals(c + "\n" + folder + "\n", TestSupport.message(TestSupport.dialog()));

        screen.findViewById(R.id.compress_button).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(Choose_Folder.class.getName(), next.getComponent().getClassName());
        // The paths reach Choose_Folder in the order chosen, with no "sd_card" extra.
        assertEquals(Arrays.asList(c, folder), next.getStringArrayListExtra("compress_file"));
        assertNull(next.getStringExtra("sd_card"));
    }

    @Test
    public void showFileOpensFoldersClimbsBackSearchesAndNeedsAChoice() throws Exception {
        Show_File screen = Robolectric.buildActivity(Show_File.class).setup().get();
        ListView list = screen.findViewById(R.id.show_file_list);
        // Compressing with nothing chosen only shows the select_file prompt.
        screen.findViewById(R.id.compress_button).performClick();
        assertEquals(TestSupport.text(R.string.select_file), TestSupport.message(TestSupport.dialog()));

        ((EditText) screen.findViewById(R.id.search_edittext)).setText("NOTES");
        // Search ignores case, so "NOTES" finds Notes.md.
        assertEquals(Arrays.asList("Notes.md"), TestSupport.names(list));
        ((EditText) screen.findViewById(R.id.search_edittext)).setText("");
        TestSupport.click(list, "docs");
        assertEquals(docs.getPath() + "/", text(screen, R.id.current_directory));
        TestSupport.click(list, "sub");
        View back = screen.findViewById(R.id.return_back);
        // Back stays visible below the starting folder and hides at it; each tap climbs one level,
        // and the test waits because the listing refreshes later.
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        TestSupport.waitFor(() -> text(screen, R.id.current_directory).equals(docs.getPath() + "/"));
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        TestSupport.waitFor(() -> back.getVisibility() == View.GONE);
        assertEquals(root.getPath() + "/", text(screen, R.id.current_directory));

        TestSupport.click(list, "docs");
        // Two quick taps from docs must still end on the root listing, as the Notes.md search then
        // shows.
        TestSupport.doubleTap(back);
        ((EditText) screen.findViewById(R.id.search_edittext)).setText("NOTES");
        assertEquals(Arrays.asList("Notes.md"), TestSupport.names(list));
    }

    @Test
    public void compressWritesEveryChosenFileAndEveryFileUnderChosenFolders() throws Exception {
        helper_SharedPreferences.set_str_sp("tip_view_file", "1", RuntimeEnvironment.getApplication());
        TestSupport.write(new File(docs, "sub/c.txt"), "delta");
        // With docs/sub/c.txt these 40 files make 44 entries: c.txt, three files under docs, and
        // the 40. The open-file check then shows the run does not keep a handle per file.
        for (int i = 0; i < 40; i++) {
            TestSupport.write(new File(docs, "many/f" + i), "x");
        }
        Choose_Folder screen = chooseFolder(root.getPath() + "/c.txt", docs.getPath());
        // The default name is the current time in milliseconds, so it must parse as a long within
        // a minute of now.
        long name = Long.parseLong(text(screen, R.id.compress_name));
        assertTrue(Math.abs(System.currentTimeMillis() - name) < 60000);
        assertTrue(((CheckBox) screen.findViewById(R.id.compress_checkbox_zip)).isChecked());
        // Only folders are offered as targets, so c.txt and Notes.md are absent; sorting removes
        // any reliance on listing order.
        assertEquals(Arrays.asList("docs", "out"), TestSupport.sorted(TestSupport.names(folders(screen))));
        TestSupport.click(folders(screen), "out");
        ((EditText) screen.findViewById(R.id.compress_name)).setText("bundle");

        Button compress = screen.findViewById(R.id.compress_button);
        int openBefore = TestSupport.openFiles();
        compress.performClick();
        // The button text turns to compress_finished when the work is done.
        TestSupport.waitFor(() -> compress.getText().toString().equals(TestSupport.text(R.string.compress_finished)));
        assertEquals(100, ((ProgressBar) screen.findViewById(R.id.compress_progress)).getProgress());
        assertTrue(TestSupport.openFiles() - openBefore < 20);

        Map<String, String> entries = entries(new File(root, "out/bundle.zip"));
        assertEquals(44, entries.size());
        // A chosen file is stored under its own name, and a chosen folder's files under paths that
        // start with the folder name, subfolders kept.
        assertEquals("gamma", entries.get("c.txt"));
        assertEquals("alpha", entries.get("docs/a.txt"));
        assertEquals("beta beta", entries.get("docs/sub/b.txt"));
        assertEquals("delta", entries.get("docs/sub/c.txt"));
        assertEquals("x", entries.get("docs/many/f39"));

        AlertDialog offer = TestSupport.dialog();
        assertEquals(TestSupport.text(R.string.see_file), TestSupport.message(offer));
        // Accepting the offer opens File_Manage on the target folder, with the path ending in "/".
        TestSupport.press(offer, AlertDialog.BUTTON_POSITIVE);
        Intent files = shadowOf(screen).getNextStartedActivity();
        assertEquals(File_Manage.class.getName(), files.getComponent().getClassName());
        assertEquals(root.getPath() + "/out/", files.getStringExtra("see_file_path"));
    }

    @Test
    public void rarChoiceUnchecksZipAndNamesTheArchiveRar() throws Exception {
        Choose_Folder screen = chooseFolder(root.getPath() + "/c.txt");
        CheckBox zip = screen.findViewById(R.id.compress_checkbox_zip);
        CheckBox rar = screen.findViewById(R.id.compress_checkbox_rar);
        // Checking rar unchecks zip, and clicking a checked rar again leaves it checked.
        rar.performClick();
        assertTrue(rar.isChecked());
        assertFalse(zip.isChecked());
        rar.performClick();
        assertTrue(rar.isChecked());
        ((EditText) screen.findViewById(R.id.compress_name)).setText("packed");
        Button compress = screen.findViewById(R.id.compress_button);
        compress.performClick();
        TestSupport.waitFor(() -> compress.getText().toString().equals(TestSupport.text(R.string.compress_finished)));
        // The result is named packed.rar but is read with ZipFile, so its entries are in zip
        // format.
        assertEquals("gamma", entries(new File(root, "packed.rar")).get("c.txt"));

        zip.performClick();
        assertTrue(zip.isChecked());
        assertFalse(rar.isChecked());
    }

    @Test
    public void emptyOrIllegalNamesAreRefusedOnTheNameField() {
        Choose_Folder screen = chooseFolder(root.getPath() + "/c.txt");
        EditText name = screen.findViewById(R.id.compress_name);
        // An empty name sets empty_check on the field and a name with "?" sets illegal; neither
        // writes a file.
        name.setText("");
        screen.findViewById(R.id.compress_button).performClick();
        assertEquals(TestSupport.text(R.string.empty_check), String.valueOf(name.getError()));
        name.setText("what?");
        screen.findViewById(R.id.compress_button).performClick();
        assertEquals(TestSupport.text(R.string.illegal), String.valueOf(name.getError()));
        assertFalse(new File(root, "what?.zip").exists());
    }

    @Test
    public void shortSpaceTellsHowMuchMoreIsNeeded() {
        // Zero free and available blocks under root make any archive too big: the message starts
        // with neet_memory, ends with the shortfall in MB, and no zip is written.
        ShadowStatFs.registerStats(root, 100, 0, 0);
        Choose_Folder screen = chooseFolder(root.getPath() + "/c.txt");
        screen.findViewById(R.id.compress_button).performClick();
        TestSupport.waitFor(() -> TestSupport.message(TestSupport.dialog()).startsWith(TestSupport.text(R.string.neet_memory)));
        assertTrue(TestSupport.message(TestSupport.dialog()).endsWith("MB"));
        assertEquals(0, root.list((dir, n) -> n.endsWith(".zip")).length);
    }

    @Test
    public void newFolderRefusesBadNamesThenShowsIt() throws Exception {
        Choose_Folder screen = chooseFolder(root.getPath() + "/c.txt");
        screen.findViewById(R.id.add_folder).performClick();
        TestSupport.waitFor(() -> TestSupport.dialog().findViewById(R.id.new_folder_edittext) != null);
        AlertDialog dialog = TestSupport.dialog();
        EditText name = dialog.findViewById(R.id.new_folder_edittext);
        // Each refusal sets its error on the field and keeps the dialog open: an empty name, a
        // "*", or an existing folder.
        String[][] refusals = { { "", TestSupport.text(R.string.empty_check) },
                { "a*b", TestSupport.text(R.string.illegal) }, { "docs", TestSupport.text(R.string.folder_exists) } };
        for (String[] refusal : refusals) {
            name.setText(refusal[0]);
            TestSupport.press(dialog, AlertDialog.BUTTON_POSITIVE);
            assertEquals(refusal[1], String.valueOf(name.getError()));
            assertTrue(dialog.isShowing());
        }
        name.setText("archives");
        TestSupport.press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertTrue(new File(root, "archives").isDirectory());
        // The new folder opens at once, and since it is empty the search finds nothing, which
        // shows that search stays within the current folder.
        assertEquals(root.getPath() + "/archives/", text(screen, R.id.tab_current_directory));
        ((EditText) screen.findViewById(R.id.search_edittext)).setText("o");
        assertEquals(0, folders(screen).getAdapter().getCount());

        View back = screen.findViewById(R.id.tab_return_back);
        TestSupport.doubleTap(back);
        // Two quick taps return to root and hide back, and "o" then matches only the folders docs
        // and out.
        assertEquals(View.GONE, back.getVisibility());
        assertEquals(root.getPath() + "/", text(screen, R.id.tab_current_directory));
        ((EditText) screen.findViewById(R.id.search_edittext)).setText("o");
        assertEquals(Arrays.asList("docs", "out"), TestSupport.sorted(TestSupport.names(folders(screen))));

        screen.findViewById(R.id.add_folder).performClick();
        // Each add_folder press builds a new dialog, so the test waits for one that differs from
        // the last.
        TestSupport.waitFor(() -> TestSupport.dialog() != dialog);
        AlertDialog tooLong = TestSupport.dialog();
        ((EditText) tooLong.findViewById(R.id.new_folder_edittext)).setText(new String(new char[300]).replace('\0', 'n'));
        // After a 300-character name is submitted, the folder list is expected to show no rows.
        TestSupport.press(tooLong, AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, folders(screen).getAdapter().getCount());
    }

    @Test
    public void withNoCardChooseFolderSaysSo() {
        // With storage unmounted and root deleted, Choose_Folder shows the no_sd message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        TestSupport.deleteTree(root);
        Choose_Folder screen = chooseFolder(root.getPath() + "/c.txt");
        assertEquals(TestSupport.text(R.string.no_sd), TestSupport.message(TestSupport.dialog()));
    }
}
