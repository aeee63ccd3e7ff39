/*
 * Drives the archive screens under Robolectric against the storage root from TestSupport.phone().
 * open() starts ShowZipTab with a path and a type, then waits until both pager pages have filled
 * their lists. Page 0 holds the destination folder list and the extract button, and page 1 holds
 * the archive's entries. Tests build archives with Archives, steer the UI through TestSupport, and
 * check the extracted files, dialogs, toasts and the isdecompress preference. Extraction results
 * are awaited with TestSupport.waitFor before they are asserted.
 */
package com.example.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import SoltaRia.helper_SharedPreferences;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import ws.galvatro.zx0jl.R;
import ws.galvatro.zx0jl.Show_zip;
import ws.galvatro.zx0jl.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class DecompressTest {

    /**
     * root is the folder for the current test. out is the empty subfolder that tests pick in the
     * folder list as the extraction target.
     */
    private File root;
    private File out;

    @Before
    public void setUp() throws Exception {
        root = TestSupport.phone();
        out = new File(root, "out");
        out.mkdirs();
        // Runs before each test, so every test sees decom_prompt as "1" whatever an earlier test
        // stored.
        helper_SharedPreferences.set_str_sp("decom_prompt", "1", RuntimeEnvironment.getApplication());
    }

    private ShowZipTab open(File archive, String type) {
        Intent intent = new Intent().putExtra("file_path", archive.getPath()).putExtra("file_type", type);
        ShowZipTab tab = Robolectric.buildActivity(ShowZipTab.class, intent).setup().get();
        // Tests read both adapters right away, so this waits for them. A missing archive still
        // gets an adapter, just an empty one.
        TestSupport.waitFor(() -> folders(tab).getAdapter() != null && entries(tab).getAdapter() != null);
        return tab;
    }

    private static View page(ShowZipTab tab, int position) {
        // FragmentPagerAdapter tags each page as android:switcher:<pager id>:<position>, so the
        // page is found without holding the adapter. A page that was never created makes this
        // throw.
        Fragment page = tab.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
        return page.getView();
    }

    private static ListView folders(ShowZipTab tab) {
        return page(tab, 0).findViewById(R.id.tab_show_directory_list);
    }

    private static ListView entries(ShowZipTab tab) {
        return page(tab, 1).findViewById(R.id.zip_content);
    }

    private static Button button(ShowZipTab tab) {
        return page(tab, 0).findViewById(R.id.decompress_button);
    }

    /** Opens the out folder and extracts there, waiting for the button to say it is done. */
    private void extractIntoOut(ShowZipTab tab) {
        TestSupport.click(folders(tab), "out");
        button(tab).performClick();
        TestSupport.waitFor(() -> button(tab).getText().toString().equals(TestSupport.text(R.string.decompress_finished)));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void pickingAnArchiveSniffsItsFirstBytes() throws Exception {
        Archives.zip(new File(root, "backup.zip"), "UTF-8", "a.txt", "a");
        Archives.rar(new File(root, "Photos.RAR"), "p.txt", "p");
        // notes.zip has a zip name but text inside, and readme.txt is left out of the list. The
        // listing goes by name, and only the click checks the content.
        TestSupport.write(new File(root, "notes.zip"), "plain text");
        TestSupport.write(new File(root, "readme.txt"), "r");
        // Set to true here so the click below can be seen clearing it.
        helper_SharedPreferences.set_bool_sp("isdecompress", true, RuntimeEnvironment.getApplication());
        Show_zip screen = Robolectric.buildActivity(Show_zip.class).setup().get();
        ListView list = screen.findViewById(R.id.show_zip_list);
        assertEquals(Arrays.asList("Photos.RAR", "backup.zip", "notes.zip", "out"), TestSupport.sorted(TestSupport.names(list)));

        TestSupport.click(list, "backup.zip");
        Intent zip = shadowOf(screen).getNextStartedActivity();
        assertEquals(ShowZipTab.class.getName(), zip.getComponent().getClassName());
        assertEquals(root.getPath() + "/backup.zip", zip.getStringExtra("file_path"));
        assertEquals("zip", zip.getStringExtra("file_type"));
        assertFalse(helper_SharedPreferences.get_bool_sp("isdecompress", screen));
        // An upper-case .RAR extension still gives the type rar.
        TestSupport.click(list, "Photos.RAR");
        assertEquals("rar", shadowOf(screen).getNextStartedActivity().getStringExtra("file_type"));
        TestSupport.click(list, "notes.zip");
        assertEquals(TestSupport.text(R.string.no_zip), TestSupport.message(TestSupport.dialog()));

        ((EditText) screen.findViewById(R.id.search_edittext)).setText("PHOTO");
        assertEquals(Arrays.asList("Photos.RAR"), TestSupport.names(list));
        ((EditText) screen.findViewById(R.id.search_edittext)).setText("");
        // The search is emptied first so out is visible to click. Entering it shows its path with
        // a trailing slash.
        TestSupport.click(list, "out");
        assertEquals(out.getPath() + "/", ((TextView) screen.findViewById(R.id.current_directory)).getText().toString());
        View back = screen.findViewById(R.id.return_back);
        // A double tap on back returns to the root, hides the back control and brings back the
        // four entries; the filter still works there.
        TestSupport.doubleTap(back);
        assertEquals(View.GONE, back.getVisibility());
        assertEquals(4, list.getAdapter().getCount());
        ((EditText) screen.findViewById(R.id.search_edittext)).setText("PHOTO");
        assertEquals(Arrays.asList("Photos.RAR"), TestSupport.names(list));
    }

    @Test
    public void aMissingArchiveListsNoEntries() {
        // A path that does not exist still yields an entries adapter with zero rows.
        ShowZipTab tab = open(new File(root, "gone.zip"), "zip");
        assertEquals(0, entries(tab).getAdapter().getCount());
    }

    @Test
    public void aNewFolderIsWhereSearchAndBackStart() throws Exception {
        ShowZipTab tab = open(Archives.zip(new File(root, "a.zip"), "UTF-8", "a.txt", "a"), "zip");
        // After made is created, o finds nothing, though out at the root would match, so the
        // folder list is no longer at the root.
        page(tab, 0).findViewById(R.id.add_folder).performClick();
        TestSupport.waitFor(() -> TestSupport.dialog() != null && TestSupport.dialog().findViewById(R.id.new_folder_edittext) != null);
        ((EditText) TestSupport.dialog().findViewById(R.id.new_folder_edittext)).setText("made");
        TestSupport.press(TestSupport.dialog(), android.app.AlertDialog.BUTTON_POSITIVE);
        EditText search = page(tab, 0).findViewById(R.id.search_edittext);
        search.setText("o");
        assertEquals(0, folders(tab).getAdapter().getCount());

        // Back from there lands on the root, where o matches out but not made.
        TestSupport.doubleTap(page(tab, 0).findViewById(R.id.tab_return_back));
        assertEquals(root.getPath() + "/", Tab_Show_Directory.tab_current_directory.getText().toString());
        search.setText("o");
        assertEquals(Arrays.asList("out"), TestSupport.names(folders(tab)));
    }

    @Test
    public void aDamagedArchiveStopsWithAMessageAndFreesTheControls() throws Exception {
        File zip = Archives.zip(new File(root, "bad.zip"), "UTF-8", "a.txt", "alpha alpha alpha alpha");
        byte[] bytes = Files.readAllBytes(zip.toPath());
        // A local header has 30 fixed bytes before the name and extra field, whose lengths' low
        // bytes sit at 26 and 28, so this hits the first byte of the entry's data. With the 5-byte
        // name a.txt and no extra field, that is byte 35.
        bytes[30 + (bytes[26] & 0xFF) + (bytes[28] & 0xFF)] = (byte) 0xFF;
        Files.write(zip.toPath(), bytes);
        File rar = Archives.rar(new File(root, "bad.rar"), "b.txt", "beta");
        bytes = Files.readAllBytes(rar.toPath());
        // The stored content is the last bytes of the file. Flipping one bit of the final byte
        // leaves the headers intact but makes the content CRC wrong.
        bytes[bytes.length - 1] ^= 1;
        Files.write(rar.toPath(), bytes);
        // Both tabs are opened before the loop starts.
        for (ShowZipTab tab : new ShowZipTab[] { open(zip, "zip"), open(rar, "rar") }) {
            button(tab).performClick();
            TestSupport.waitFor(() -> TestSupport.text(R.string.decompress_failed).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
            // After a failure the button shows its starting text again and accepts clicks.
            assertEquals(TestSupport.text(R.string.decompress_button), button(tab).getText().toString());
            assertTrue(button(tab).isClickable());
            // Cleared so that the second tab's wait cannot be met by the first tab's toast.
            ShadowToast.reset();
        }
    }

    @Test
    public void extractsAZipIntoTheShownFolder() throws Exception {
        // The empty inner/ is a folder entry. At the root the folder list shows only out, since
        // a.zip is a file.
        File zip = Archives.zip(new File(root, "a.zip"), "UTF-8", "inner/", "", "inner/a.txt", "alpha", "b.txt", "beta");
        new File(out, "later").mkdirs();
        ShowZipTab tab = open(zip, "zip");
        assertEquals(Arrays.asList("out"), TestSupport.names(folders(tab)));
        extractIntoOut(tab);
        assertEquals("alpha", read(new File(out, "inner/a.txt")));
        assertEquals("beta", read(new File(out, "b.txt")));
        // A finished extraction sets isdecompress to true and shows the decom_finished toast.
        assertTrue(helper_SharedPreferences.get_bool_sp("isdecompress", tab));
        assertEquals(TestSupport.text(R.string.decom_finished), ShadowToast.getTextOfLatestToast());

        // After extraction, a click on the existing subfolder later leaves the shown directory at
        // out.
        TestSupport.click(folders(tab), "later");
        assertEquals(out.getPath() + "/", Tab_Show_Directory.tab_current_directory.getText().toString());
    }

    @Test
    public void extractsARarWithWideNamesAndBackslashFolders() throws Exception {
        // docs has null content, so it is a folder entry. docs\\a.txt uses a backslash and must
        // land at docs/a.txt, and the CJK name can only be recovered from the header's wide name
        // field.
        File rar = Archives.rar(new File(root, "a.rar"), "docs", null, "docs\\a.txt", "alpha", "\u6587\u4ef6.txt", "wide");
        ShowZipTab tab = open(rar, "rar");
        extractIntoOut(tab);
        assertEquals("alpha", read(new File(out, "docs/a.txt")));
        assertEquals("wide", read(new File(out, "\u6587\u4ef6.txt")));
        assertTrue(helper_SharedPreferences.get_bool_sp("isdecompress", tab));
    }

    @Test
    public void gbkNamesAreReadAsGbk() throws Exception {
        // Names are written in GBK, and both the entry list and the extracted file must show the
        // original two characters.
        File zip = Archives.zip(new File(root, "gbk.zip"), "GBK", "\u4e2d\u6587.txt", "zh");
        ShowZipTab tab = open(zip, "zip");
        assertEquals(Arrays.asList("\u4e2d\u6587.txt"), TestSupport.names(entries(tab)));
        TestSupport.click(folders(tab), "out");
        button(tab).performClick();
        TestSupport.waitFor(() -> new File(out, "\u4e2d\u6587.txt").exists());
    }

    @Test
    public void entriesThatWouldLeaveTheFolderAreSkipped() throws Exception {
        // Both bad names climb one level out of out into root, using a slash in the zip and a
        // backslash in the rar. Each wait ends when the kept one-byte file appears, and the final
        // checks show that nothing escaped into root.
        File zip = Archives.zip(new File(root, "evil.zip"), "UTF-8", "../escaped.txt", "x", "kept.txt", "k");
        File rar = Archives.rar(new File(root, "evil.rar"), "..\\escaped2.txt", "x", "kept2.txt", "k");
        ShowZipTab tab = open(zip, "zip");
        TestSupport.click(folders(tab), "out");
        button(tab).performClick();
        TestSupport.waitFor(() -> new File(out, "kept.txt").length() == 1);
        ShowZipTab rarTab = open(rar, "rar");
        TestSupport.click(folders(rarTab), "out");
        button(rarTab).performClick();
        TestSupport.waitFor(() -> new File(out, "kept2.txt").length() == 1);
        assertFalse(new File(root, "escaped.txt").exists());
        assertFalse(new File(root, "escaped2.txt").exists());
    }

    @Test
    public void limitsStopTheExtractionWithTheirDialogs() throws Exception {
        // 201 one-byte entries; the too_many dialog ends with files_count followed by that count.
        // No folder is picked, so the target is root, which is why f0.txt is checked there.
        String[] many = new String[402];
        for (int i = 0; i < 201; i++) {
            many[2 * i] = "f" + i + ".txt";
            many[2 * i + 1] = "x";
        }
        ShowZipTab tab = open(Archives.zip(new File(root, "many.zip"), "UTF-8", many), "zip");
        button(tab).performClick();
        TestSupport.waitFor(() -> TestSupport.message(TestSupport.dialog()).startsWith(TestSupport.text(R.string.too_many)));
        assertTrue(TestSupport.message(TestSupport.dialog()).endsWith(TestSupport.text(R.string.files_count) + 201));
        assertFalse(new File(root, "f0.txt").exists());
        ShowZipTab tooMany = tab;
        TestSupport.waitFor(() -> button(tooMany).getText().toString().equals(TestSupport.text(R.string.decompress_button)));

        // With 100 blocks and none free, the neet_memory dialog shows, ending in 5MB, and the
        // button returns to its starting text.
        ShadowStatFs.registerStats(root, 100, 0, 0);
        tab = open(Archives.zip(new File(root, "one.zip"), "UTF-8", "a.txt", "alpha"), "zip");
        button(tab).performClick();
        assertEquals(TestSupport.text(R.string.neet_memory) + "5MB", TestSupport.message(TestSupport.dialog()));
        ShowZipTab noRoom = tab;
        TestSupport.waitFor(() -> button(noRoom).getText().toString().equals(TestSupport.text(R.string.decompress_button)));
        // Makes free blocks available again so the next archive passes the space check.
        ShadowStatFs.registerStats(root, 1 << 20, 1 << 19, 1 << 19);

        File big = new File(root, "big.zip");
        // One entry of 201 blocks of 1 MiB zeros unpacks to 201 << 20 bytes, which the big_file
        // dialog shows as 201MB.
        org.apache.tools.zip.ZipOutputStream zip = new org.apache.tools.zip.ZipOutputStream(big);
        zip.putNextEntry(new org.apache.tools.zip.ZipEntry("zeros.bin"));
        byte[] block = new byte[1 << 20];
        for (int i = 0; i < 201; i++) {
            zip.write(block);
        }
        zip.close();
        ShowZipTab bigTab = open(big, "zip");
        // The negative answer comes first, and the next pass finds the button at its starting
        // text, so cancelling left it ready. In each pass the 300 ms sleep shows that nothing is
        // written while the dialog waits.
        for (int answer : new int[] { android.app.AlertDialog.BUTTON_NEGATIVE, android.app.AlertDialog.BUTTON_POSITIVE }) {
            assertEquals(TestSupport.text(R.string.decompress_button), button(bigTab).getText().toString());
            button(bigTab).performClick();
            assertTrue(TestSupport.dialog().isShowing());
            assertEquals(TestSupport.text(R.string.big_file) + "201MB", TestSupport.message(TestSupport.dialog()));
            Thread.sleep(300);
            assertFalse(new File(root, "zeros.bin").exists());
            TestSupport.press(TestSupport.dialog(), answer);
        }
        TestSupport.waitFor(() -> button(bigTab).getText().toString().equals(TestSupport.text(R.string.decompress_finished)));
        assertEquals(201L << 20, new File(root, "zeros.bin").length());
        new File(root, "zeros.bin").delete();
    }

    @Test
    public void tabsAndPagerFollowEachOther() throws Exception {
        ShowZipTab tab = open(Archives.zip(new File(root, "a.zip"), "UTF-8", "a.txt", "a"), "zip");
        // Tab 0 is titled choose and tab 1 file_scan. Selecting a tab moves the pager, and moving
        // the pager selects the tab.
        assertEquals(2, tab.getSupportActionBar().getTabCount());
        assertEquals(TestSupport.text(R.string.choose), tab.getSupportActionBar().getTabAt(0).getText());
        assertEquals(TestSupport.text(R.string.file_scan), tab.getSupportActionBar().getTabAt(1).getText());
        tab.getSupportActionBar().getTabAt(1).select();
        assertEquals(1, tab.mPager.getCurrentItem());
        tab.mPager.setCurrentItem(0);
        assertEquals(0, tab.getSupportActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void entriesAreListedWithTheirTypesAndOpenOnlyAfterExtraction() throws Exception {
        // pics/ is a folder entry, and the other entries cover each icon kind; Cat.PNG checks that
        // upper-case extensions still match.
        File zip = Archives.zip(new File(root, "mixed.zip"), "UTF-8", "pics/", "", "Cat.PNG", "c", "song.mp3", "s",
                "movie.mp4", "m", "page.html", "h", "read.txt", "t", "app.apk", "a", "inner.rar", "r", "data.xyz", "d");
        ShowZipTab tab = open(zip, "zip");
        ListView list = entries(tab);
        // Icons follow archive order: the folder gets file, inner.rar the zip icon and data.xyz
        // cannot.
        int[] icons = { R.drawable.file, R.drawable.image, R.drawable.music, R.drawable.video, R.drawable.html,
                R.drawable.txt, R.drawable.android, R.drawable.zip, R.drawable.cannot };
        for (int i = 0; i < icons.length; i++) {
            assertEquals(icons[i], ((Map<?, ?>) list.getAdapter().getItem(i)).get("file_img"));
        }
        ((EditText) page(tab, 1).findViewById(R.id.search_edittext)).setText("Cat");
        assertEquals(Arrays.asList("Cat.PNG"), TestSupport.names(list));
        ((EditText) page(tab, 1).findViewById(R.id.search_edittext)).setText("cat");
        assertEquals(0, list.getAdapter().getCount());
        ((EditText) page(tab, 1).findViewById(R.id.search_edittext)).setText("");

        // Before extraction an entry cannot be opened, and a havenot toast shows.
        TestSupport.click(list, "Cat.PNG");
        assertEquals(TestSupport.text(R.string.havenot), ShadowToast.getTextOfLatestToast());
        extractIntoOut(tab);
        String[][] opened = { { "Cat.PNG", "image/*" }, { "song.mp3", "audio/*" }, { "movie.mp4", "video/*" },
                { "page.html", "text/html" }, { "read.txt", "text/*" }, { "app.apk", "application/*" } };
        // Each click sends ACTION_VIEW with the MIME type for the extension and a file URI
        // pointing into out.
        for (String[] open : opened) {
            TestSupport.click(list, open[0]);
            Intent view = shadowOf(tab).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(open[1], view.getType());
            assertEquals("file://" + out.getPath() + "/" + open[0], view.getData().toString());
        }
        // An unknown extension opens nothing and shows the cannot_open toast.
        TestSupport.click(list, "data.xyz");
        assertEquals(TestSupport.text(R.string.cannot_open), ShadowToast.getTextOfLatestToast());
    }
}
