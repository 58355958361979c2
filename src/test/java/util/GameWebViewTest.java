/*
 * Robolectric tests that drive LuaJavaBridge's web-view calls against a started Game and inspect
 * the GameWebView that ends up in the window's view tree. Before each test the bridge's static
 * m_webLayout is reset, so no layout from an earlier test is reused. The tests open a page and
 * then find its parts by a recursive type search. They check how back and the close button
 * navigate or close the page. Lua callbacks are checked as the "call"/"release" strings that
 * Started.luaCalls() returns.
 */
package util;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.selrevex.dummy.Game;
import com.selrevex.dummy.Started;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.selrevex.dummy.Started.idle;
import static com.selrevex.dummy.Started.luaCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameWebViewTest {

    private Game game;

    @Before
    public void startInANewProcess() throws Exception {
        // LuaJavaBridge keeps one web view for the process; each test is a new process.
        Field webLayout = LuaJavaBridge.class.getDeclaredField("m_webLayout");
        webLayout.setAccessible(true);
        // The field is static, so the receiver passed to set is null; the second null clears the
        // held layout.
        webLayout.set(null, null);
        game = Started.game();
    }

    /**
     * Opens a 600x400 page with Lua callback id 9, where isShowBg and isShowClose act as 1/0
     * flags. The search runs only after idle(50). The exactly-one assertion means every caller
     * also checks that a single GameWebView sits in the window.
     */
    private GameWebView open(String tip, int isShowBg, int isShowClose) {
        LuaJavaBridge.openWebview("https://example.com/news", tip, 600, 400, isShowBg, isShowClose, 9);
        idle(50);
        List<GameWebView> found = find(game.getWindow().getDecorView(), GameWebView.class);
        assertEquals(1, found.size());
        return found.get(0);
    }

    /**
     * Depth-first search that includes the root itself and returns matches in pre-order, so get(0)
     * on the result is the first match met from the top of the tree.
     */
    private static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    /**
     * Sends only the ACTION_DOWN event through onKeyDown; the returned boolean is true when the
     * Game consumed the key.
     */
    private boolean pressBack() {
        return game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void openShowsThePageWithWhatWasAskedFor() {
        GameWebView layout = open("Daily news", 1, 1);

        assertEquals(600, layout.getLayoutParams().width);
        assertEquals(400, layout.getLayoutParams().height);
        // A background is present only because isShowBg was 1; the second open below checks that 0
        // removes it.
        assertNotNull(layout.getBackground());
        WebView page = find(layout, WebView.class).get(0);
        assertEquals("https://example.com/news", shadowOf(page).getLastLoadedUrl());
        assertEquals("Daily news", find(layout, TextView.class).get(0).getText().toString());
        assertEquals(1, find(layout, Button.class).size());

        // A second open while one is showing must reuse the same layout. The reference taken
        // earlier is checked: background gone, no tip TextView for the empty tip, and the new URL
        // loaded.
        LuaJavaBridge.openWebview("https://example.com/shop", "", 600, 400, 0, 0, 10);
        idle(50);
        assertNull(layout.getBackground());
        assertEquals(0, find(layout, TextView.class).size());
        assertEquals("https://example.com/shop", shadowOf(find(layout, WebView.class).get(0)).getLastLoadedUrl());
    }

    @Test
    public void backStepsThroughHistoryThenClosesAndCallsBackOnce() {
        GameWebView layout = open("", 0, 1);
        WebView page = find(layout, WebView.class).get(0);
        // Two history entries put the shadow WebView at index 1. The first back goes to index 0
        // and counts one goBack; the second back then finds no history and closes the page.
        shadowOf(page).pushEntryToHistory("https://example.com/news");
        shadowOf(page).pushEntryToHistory("https://example.com/news/1");

        assertTrue(pressBack());
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertTrue(layout.isWebViewExist());

        assertTrue(pressBack());
        idle(10);
        assertFalse(layout.isWebViewExist());
        assertEquals(0, layout.getChildCount());
        // Closing calls Lua function 9 once with an empty value and then releases it.
        assertEquals(Arrays.asList("call 9 ", "release 9"), luaCalls());

        // The page is already closed, so removing all web views must not call or release the
        // callback again; the count stays at 2.
        LuaJavaBridge.removeAllWebView();
        idle(10);
        assertEquals(2, luaCalls().size());
    }

    @Test
    public void closeButtonClosesThePage() {
        GameWebView layout = open("", 0, 1);

        find(layout, Button.class).get(0).performClick();
        idle(10);

        assertFalse(layout.isWebViewExist());
        assertEquals(Arrays.asList("call 9 ", "release 9"), luaCalls());
    }

    @Test
    public void backWithNoPageOpenIsLeftToTheGame() {
        // Since setup cleared the bridge's layout, the full down/up back press reaches the Game,
        // which finishes.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(game.isFinishing());
    }
}
