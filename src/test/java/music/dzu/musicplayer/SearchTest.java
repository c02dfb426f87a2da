/*
 * Drives the app's online search through Robolectric against a local catalog server, from
 * suggestions while typing to results screens, paging and screen reuse. setUp writes a 47-track
 * catalog and starts the server, and tearDown stops it. Each test opens search through openSearch,
 * then types or submits through helpers that call settle, so the worker pools and main looper are
 * idle before anything is read. suggestions, results and resultTitles read what the user would see
 * through the suggestion adapter's row views and the results fragment's list. The last test calls
 * SuggestionParser directly on in-memory streams.
 */
package music.dzu.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import music.dzu.musicplayer.fragment.FragmentDetailTracks;
import music.dzu.musicplayer.model.TrackObject;
import standin.OnlineServicesStandIn;
import unnamed.SuggestionCursorAdapter;
import unnamed.SuggestionParser;

/**
 * Online search: suggestions while typing, results from a suggestion or a submitted query,
 * paging, and the reuse of the results screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * Started in setUp and stopped in tearDown, so each test has its own server and catalog.
     */
    private OnlineServicesStandIn server;
    /**
     * Null until openSearch first runs; JUnit makes a new instance for every test, so each test
     * builds its own activity.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws IOException {
        // 45 "Love Song" tracks (three pages of search results), and two others.
        StringBuilder catalog = new StringBuilder("[");
        // Titles run from "Love Song 1" to "Love Song 45" with plays from 999 down to 955, so i =
        // 1 has 999 plays and i = 45 has 955; every entry is followed by a comma because two more
        // tracks follow.
        for (int i = 1; i <= 45; i++) {
            catalog.append(TestSupport.track(i, "Love Song " + i, "Singer", "pop", "music", 1000 - i)).append(',');
        }
        // "Glove Box" contains "lov", so it also matches the typed "lov"; ids 100 and 101 stay
        // clear of the 1..45 range.
        catalog.append(TestSupport.track(100, "Glove Box", "Hands", "rock", "music", 5000)).append(',');
        catalog.append(TestSupport.track(101, "River Run", "Water", "rock", "music", 9000)).append(']');
        // startServer writes the JSON to a temporary file and points the musicplayer.services
        // property at the server's port.
        server = TestSupport.startServer(catalog.toString());
    }

    @After
    public void tearDown() {
        // JUnit runs this even when the test fails, so a server never outlives its test.
        server.stop();
    }

    /**
     * Taps the search action, as the toolbar does (the app is started on first use).
     */
    private void openSearch() {
        // Builds the activity only on first use, so a second openSearch in the same test reopens
        // search in the same activity; resetApp first clears the player and library singletons
        // left by earlier tests.
        if (activity == null) {
            TestSupport.resetApp();
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            TestSupport.settle();
        }
        activity.findViewById(R.id.search_button).performClick();
        TestSupport.settle();
    }

    private void type(String text) {
        // Passing false changes the text without submitting, which is what asks for suggestions.
        activity.searchView.setQuery(text, false);
        TestSupport.settle();
    }

    private void submit(String text) {
        // Passing true submits the query, which opens a results screen.
        activity.searchView.setQuery(text, true);
        TestSupport.settle();
    }

    private ArrayList<String> suggestions() {
        ArrayList<String> rows = new ArrayList<>();
        android.support.v4.widget.CursorAdapter adapter = activity.searchView.getSuggestionsAdapter();
        assertTrue(adapter instanceof SuggestionCursorAdapter);
        // An open cursor is required; rows are read through it below.
        assertFalse(adapter.getCursor().isClosed());
        // A throwaway parent for inflating each row; the rows are never attached to the screen.
        FrameLayout parent = new FrameLayout(activity);
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(((TextView) adapter.getView(i, null, parent).findViewById(R.id.tv_name_options)).getText().toString());
        }
        return rows;
    }

    private FragmentDetailTracks results() {
        // Null when no search has opened a results screen, which emptyTextDoesNothing relies on.
        return (FragmentDetailTracks) activity.getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_SEARCH_ONLINE");
    }

    /**
     * The titles of the track rows the results screen shows (ad rows left out).
     */
    private ArrayList<String> resultTitles() {
        // The adapter may still be null, so the loop checks it before counting.
        ListAdapter adapter = ((ListView) results().getView().findViewById(R.id.list_datas)).getAdapter();
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            TrackObject track = (TrackObject) adapter.getItem(i);
            // Ad rows are mixed into the list; skipping them keeps the count to real tracks.
            if (!track.isNativeAds()) {
                titles.add(track.getTitle());
            }
        }
        return titles;
    }

    @Test
    public void typedLettersListMatchingSuggestionsAndClosingClearsThem() {
        openSearch();
        type("lov");
        // 46 catalog titles contain "lov", yet ten lower-case rows are expected: "glove box" and
        // then "love song 1" to "love song 9".
        assertEquals(Arrays.asList("glove box", "love song 1", "love song 2", "love song 3", "love song 4",
                "love song 5", "love song 6", "love song 7", "love song 8", "love song 9"), suggestions());
        type("glov");
        assertEquals(Arrays.asList("glove box"), suggestions());
        // Closing the box drops the old suggestions.
        activity.closeSearch();
        TestSupport.settle();
        // After closeSearch the box has no suggestion adapter at all, not just an empty one.
        assertNull(activity.searchView.getSuggestionsAdapter());
    }

    @Test
    public void suggestionClickedOpensItsResults() {
        openSearch();
        type("glov");
        assertEquals(Arrays.asList("glove box"), suggestions());
        AutoCompleteTextView box = (AutoCompleteTextView) activity.searchView.findViewById(R.id.search_src_text);
        // Calls the box's item listener directly for position 0, as a tap on the first suggestion
        // would; the null views are not read.
        box.getOnItemClickListener().onItemClick(null, null, 0, 0);
        TestSupport.settle();
        assertNotNull(results());
        // The title is the suggestion's lower-case text, while the result row below keeps the
        // catalog's "Glove Box".
        assertEquals("glove box", activity.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Glove Box"), resultTitles());
        // Picking a suggestion collapses the search view back to its icon.
        assertTrue(activity.searchView.isIconified());
    }

    @Test
    public void submittedQueryOpensResultsAndNextPageLoadsAtTheEnd() {
        openSearch();
        submit("love song");
        FragmentDetailTracks fragment = results();
        assertNotNull(fragment);
        // Exactly one screen sits in the activity's fragment list.
        assertEquals(1, activity.fragments.size());
        ArrayList<String> firstPage = resultTitles();
        // Of the 45 matches, only the first page of 20 is loaded.
        assertEquals(20, firstPage.size());
        assertEquals("Love Song 1", firstPage.get(0));
        ListView list = (ListView) fragment.getView().findViewById(R.id.list_datas);
        // Selecting the last row scrolls to the end of the list, which loads the next page; one
        // scroll loads one page, so 40 titles follow and tracks 41 to 45 are not yet shown.
        list.setSelection(list.getAdapter().getCount() - 1);
        TestSupport.settle();
        ArrayList<String> titles = resultTitles();
        assertEquals(40, titles.size());
        assertEquals(firstPage, titles.subList(0, 20));
        assertEquals("Love Song 40", titles.get(39));
    }

    @Test
    public void secondQueryReusesTheOpenResultsScreen() {
        openSearch();
        submit("love song");
        FragmentDetailTracks fragment = results();
        // Same activity as the first search, because openSearch builds it only once.
        openSearch();
        submit("river");
        // The second query reuses the same fragment and only swaps its title and list.
        assertSame(fragment, results());
        assertEquals(1, activity.fragments.size());
        assertEquals("river", activity.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("River Run"), resultTitles());
    }

    @Test
    public void emptyTextDoesNothing() {
        openSearch();
        // "zz" matches no title, so the suggestion list starts empty.
        type("zz");
        assertEquals(0, suggestions().size());
        // Deleting the letters asks for nothing (the service would list every title for empty
        // text), and an empty submit opens no screen.
        type("");
        submit("");
        assertEquals(0, suggestions().size());
        assertNull(results());
        // The app stays on its main screen.
        assertTrue(activity.mainScreen);
    }

    @Test
    public void malformedSuggestionXmlGivesNullAndClosesTheStream() {
        // A one-element array lets the anonymous stream below set a flag, since a captured local
        // must be effectively final.
        final boolean[] closed = new boolean[1];
        // The two closing tags are swapped, so the document is not well-formed XML.
        String wrongEnd = "<toplevel><CompleteSuggestion><suggestion data=\"a\"/></toplevel></CompleteSuggestion>";
        // Overrides close only to record whether the parser closed the stream.
        ByteArrayInputStream in = new ByteArrayInputStream(wrongEnd.getBytes()) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        // A malformed document yields null, and the stream is closed even so.
        assertNull(SuggestionParser.parse(in));
        assertTrue(closed[0]);
        assertNull(SuggestionParser.parse(new ByteArrayInputStream("not xml".getBytes())));
        // In a well-formed document every suggestion's data attribute is collected in document
        // order, whether or not it sits inside CompleteSuggestion; other elements such as x are
        // skipped.
        assertEquals(Arrays.asList("a", "b"), SuggestionParser.parse(new ByteArrayInputStream(
                "<toplevel><CompleteSuggestion><suggestion data=\"a\"/></CompleteSuggestion><x/><suggestion data=\"b\"/></toplevel>".getBytes())));
    }
}
