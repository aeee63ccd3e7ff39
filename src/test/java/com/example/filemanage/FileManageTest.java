package com.example.filemanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.tab.ShowZipTab;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import ws.galvatro.zx0jl.R;
import ws.galvatro.zx0jl.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class FileManageTest {

    private File root;
    private File docs;

    @Before
    public void setUp() throws Exception {
        root = TestSupport.phone();
        docs = new File(root, "Docs");
        TestSupport.write(new File(docs, "a.txt"), "alpha");
        TestSupport.write(new File(root, "notes.TXT"), "n");
        TestSupport.write(new File(root, "photo.png"), "p");
        TestSupport.write(new File(root, "real.zip"), "PK\u0003\u0004rest");
        TestSupport.write(new File(root, "fake.zip"), "not an archive");
        TestSupport.write(new File(root, "data.bin"), "b");
    }

    private File_Manage open() {
        File_Manage screen = Robolectric.buildActivity(File_Manage.class).setup().get();
        TestSupport.waitFor(() -> list(screen).getAdapter() != null);
        return screen;
    }

    private static ListView list(File_Manage screen) {
        return screen.findViewById(R.id.file_manage_list);
    }

    private static String shown(File_Manage screen) {
        return ((TextView) screen.findViewById(R.id.current_directory)).getText().toString();
    }

    private static Map<?, ?> row(File_Manage screen, String name) {
        ListView list = list(screen);
        return (Map<?, ?>) list.getAdapter().getItem(TestSupport.position(list, name));
    }

    /** Long-presses a row as the list does, then picks a menu item. */
    private static void menu(File_Manage screen, String name, int itemId) {
        assertTrue(list(screen).showContextMenuForChild(TestSupport.row(list(screen), name)));
        screen.onContextItemSelected(new RoboMenuItem(itemId));
    }

    private void openDocs(File_Manage screen) {
        TestSupport.click(list(screen), "Docs");
        TestSupport.waitFor(() -> shown(screen).equals(docs.getPath() + "/"));
    }

    private static void awaitPaste(File_Manage screen) {
        TestSupport.waitFor(() -> !screen._loadingDialog.isShowing());
    }

    @Test
    public void browsesOpensFoldersClimbsBackAndSearches() throws Exception {
        File_Manage screen = open();
        assertEquals(root.getPath() + "/", shown(screen));
        assertEquals(R.drawable.file, row(screen, "Docs").get("file_img"));
        assertEquals(R.drawable.zip, row(screen, "real.zip").get("file_img"));
        assertEquals(R.drawable.image, row(screen, "photo.png").get("file_img"));
        assertEquals(R.drawable.cannot, row(screen, "data.bin").get("file_img"));

        openDocs(screen);
        assertEquals(Arrays.asList("a.txt"), TestSupport.names(list(screen)));
        View back = screen.findViewById(R.id.return_back);
        assertEquals(View.VISIBLE, back.getVisibility());
        TestSupport.doubleTap(back);
        assertEquals(View.GONE, back.getVisibility());
        assertEquals(root.getPath() + "/", shown(screen));

        ((EditText) screen.findViewById(R.id.search_edittext)).setText("TXT");
        assertEquals(Arrays.asList("notes.TXT"), TestSupport.names(list(screen)));
        ((EditText) screen.findViewById(R.id.search_edittext)).setText("");
        assertEquals(6, list(screen).getAdapter().getCount());
    }

    @Test
    public void sizeLabelsUseKilobytesThenMegabytes() throws Exception {
        FileOutputStream out = new FileOutputStream(new File(root, "small.mp3"));
        out.write(new byte[512000]);
        out.close();
        out = new FileOutputStream(new File(root, "big.mp4"));
        out.write(new byte[3670016]);
        out.close();
        File_Manage screen = open();
        assertEquals("500.00KB", row(screen, "small.mp3").get("file_size"));
        assertEquals(R.drawable.music, row(screen, "small.mp3").get("file_img"));
        assertEquals("3.50MB", row(screen, "big.mp4").get("file_size"));
        assertEquals(R.drawable.video, row(screen, "big.mp4").get("file_img"));
    }

    @Test
    public void tappingAFileOpensItByItsType() {
        File_Manage screen = open();
        TestSupport.click(list(screen), "photo.png");
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertEquals("file://" + root.getPath() + "/photo.png", view.getData().toString());

        TestSupport.click(list(screen), "notes.TXT");
        assertEquals("text/*", shadowOf(screen).getNextStartedActivity().getType());

        TestSupport.click(list(screen), "real.zip");
        Intent archive = shadowOf(screen).getNextStartedActivity();
        assertEquals(ShowZipTab.class.getName(), archive.getComponent().getClassName());
        assertEquals("zip", archive.getStringExtra("file_type"));
        assertEquals(root.getPath() + "/real.zip", archive.getStringExtra("file_path"));

        TestSupport.click(list(screen), "fake.zip");
        assertEquals(TestSupport.text(R.string.no_zip), TestSupport.message(TestSupport.dialog()));

        TestSupport.click(list(screen), "data.bin");
        assertEquals(TestSupport.text(R.string.cannot_open), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteAsksThenRemovesAFolderAndItsRow() {
        File_Manage screen = open();
        menu(screen, "Docs", 1);
        AlertDialog confirm = TestSupport.dialog();
        assertEquals(TestSupport.text(R.string.delete_confirm), TestSupport.message(confirm));
        TestSupport.press(confirm, AlertDialog.BUTTON_POSITIVE);
        TestSupport.waitFor(() -> TestSupport.position(list(screen), "Docs") < 0);
        assertFalse(docs.exists());
    }

    @Test
    public void copyThenPasteNamesAClashWithTheTimeAndTheCopyWord() {
        File_Manage screen = open();
        menu(screen, "Docs", 2);
        assertEquals(TestSupport.text(R.string.copy_finished), ShadowToast.getTextOfLatestToast());
        menu(screen, "photo.png", 5);
        awaitPaste(screen);
        File[] copies = root.listFiles((dir, name) -> name.matches("Docs\\d{13}" + TestSupport.text(R.string.copy)));
        assertEquals(1, copies.length);
        assertEquals(Arrays.asList("a.txt"), Arrays.asList(copies[0].list()));
        assertTrue(new File(docs, "a.txt").exists());
        assertTrue(TestSupport.position(list(screen), copies[0].getName()) >= 0);
    }

    @Test
    public void cutThenPasteMovesTheFile() {
        File_Manage screen = open();
        openDocs(screen);
        menu(screen, "a.txt", 3);
        assertEquals(TestSupport.text(R.string.cut_finished), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.return_back).performClick();
        TestSupport.waitFor(() -> shown(screen).equals(root.getPath() + "/"));
        menu(screen, "photo.png", 5);
        awaitPaste(screen);
        assertTrue(new File(root, "a.txt").exists());
        assertFalse(new File(docs, "a.txt").exists());
    }

    @Test
    public void deleteAndRenameKeepTheRowsOfTheFolderShownAfterBackOrPaste() {
        File_Manage screen = open();
        openDocs(screen);
        screen.findViewById(R.id.return_back).performClick();
        TestSupport.waitFor(() -> shown(screen).equals(root.getPath() + "/"));
        menu(screen, "photo.png", 1);
        TestSupport.press(TestSupport.dialog(), AlertDialog.BUTTON_POSITIVE);
        TestSupport.waitFor(() -> TestSupport.position(list(screen), "photo.png") < 0);
        assertEquals(Arrays.asList("Docs", "data.bin", "fake.zip", "notes.TXT", "real.zip"),
                TestSupport.sorted(TestSupport.names(list(screen))));

        menu(screen, "notes.TXT", 2);
        openDocs(screen);
        menu(screen, "a.txt", 5);
        awaitPaste(screen);
        menu(screen, "a.txt", 4);
        AlertDialog rename = TestSupport.dialog();
        ((EditText) rename.findViewById(R.id.rename_edittext)).setText("b.txt");
        TestSupport.press(rename, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("b.txt", "notes.TXT"),
                TestSupport.sorted(TestSupport.names(list(screen))));
    }

    @Test
    public void pasteWithTooLittleSpaceTellsHowMuchMore() {
        File_Manage screen = open();
        menu(screen, "Docs", 2);
        ShadowStatFs.registerStats(root, 100, 0, 0);
        menu(screen, "photo.png", 5);
        String message = TestSupport.message(TestSupport.dialog());
        assertTrue(message, message.startsWith(TestSupport.text(R.string.neet_memory)) && message.endsWith("MB"));
        assertFalse(new File(root, "a.txt").exists());
    }

    @Test
    public void renameRefusesEmptyIllegalAndExistingNames() {
        File_Manage screen = open();
        menu(screen, "photo.png", 4);
        AlertDialog dialog = TestSupport.dialog();
        EditText name = dialog.findViewById(R.id.rename_edittext);
        assertEquals("photo.png", name.getText().toString());
        String[][] refusals = { { "", TestSupport.text(R.string.empty_check) },
                { "a:b", TestSupport.text(R.string.illegal) }, { "Docs", TestSupport.text(R.string.folder_exists) } };
        for (String[] refusal : refusals) {
            name.setText(refusal[0]);
            TestSupport.press(dialog, AlertDialog.BUTTON_POSITIVE);
            assertEquals(refusal[1], String.valueOf(name.getError()));
            assertTrue(dialog.isShowing());
        }
        name.setText("holiday.png");
        TestSupport.press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertTrue(new File(root, "holiday.png").exists());
        assertEquals(R.drawable.image, row(screen, "holiday.png").get("file_img"));
        assertEquals(-1, TestSupport.position(list(screen), "photo.png"));
    }

    @Test
    public void newFolderRefusesBadNamesThenOpensTheNewFolder() {
        File_Manage screen = open();
        screen.findViewById(R.id.add_folder).performClick();
        TestSupport.waitFor(() -> TestSupport.dialog().findViewById(R.id.new_folder_edittext) != null);
        AlertDialog dialog = TestSupport.dialog();
        EditText name = dialog.findViewById(R.id.new_folder_edittext);
        name.setText("Docs");
        TestSupport.press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(TestSupport.text(R.string.folder_exists), String.valueOf(name.getError()));
        name.setText("x|y");
        TestSupport.press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(TestSupport.text(R.string.illegal), String.valueOf(name.getError()));
        assertTrue(dialog.isShowing());
        name.setText("Music");
        TestSupport.press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(new File(root, "Music").isDirectory());
        assertEquals(root.getPath() + "/Music/", shown(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.return_back).getVisibility());
        ((EditText) screen.findViewById(R.id.search_edittext)).setText("a");
        assertEquals(0, list(screen).getAdapter().getCount());
    }

    @Test
    public void openedOnAFolderSearchesThatFolder() {
        Intent intent = new Intent().putExtra("see_file_path", docs.getPath() + "/");
        File_Manage screen = Robolectric.buildActivity(File_Manage.class, intent).setup().get();
        TestSupport.waitFor(() -> list(screen).getAdapter() != null);
        ((EditText) screen.findViewById(R.id.search_edittext)).setText("a");
        assertEquals(Arrays.asList("a.txt"), TestSupport.names(list(screen)));
    }

    @Test
    public void pastingAFolderIntoItselfCopiesItOnce() {
        File_Manage screen = open();
        menu(screen, "Docs", 2);
        openDocs(screen);
        menu(screen, "a.txt", 5);
        awaitPaste(screen);
        assertTrue(new File(docs, "Docs/a.txt").exists());
        assertFalse(new File(docs, "Docs/Docs").exists());
    }

    @Test
    public void aCutWhoseCopyFailsKeepsTheSource() {
        File_Manage screen = open();
        menu(screen, "notes.TXT", 3);
        openDocs(screen);
        TestSupport.deleteTree(docs);
        menu(screen, "a.txt", 5);
        awaitPaste(screen);
        assertTrue(new File(root, "notes.TXT").exists());
        assertEquals(0, list(screen).getAdapter().getCount());
    }

    @Test
    public void listingAndSizingFoldersLeavesNoFileOpen() throws Exception {
        for (int i = 0; i < 40; i++) {
            TestSupport.write(new File(docs, "f" + i), "x");
        }
        int before = TestSupport.openFiles();
        File_Manage screen = open();
        openDocs(screen);
        assertTrue(TestSupport.openFiles() - before < 20);
        screen.findViewById(R.id.return_back).performClick();
        TestSupport.waitFor(() -> shown(screen).equals(root.getPath() + "/"));
        menu(screen, "Docs", 2);
        menu(screen, "photo.png", 5);
        awaitPaste(screen);
        assertTrue(TestSupport.openFiles() - before < 20);
    }
}
