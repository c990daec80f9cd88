/*
 * Drives one startup run end to end. It resets device state, launches the main tab activity,
 * optionally accepts the licence, switches tab and enters a query. After a fixed wait it prints
 * what is on show and saves an image of it. The run asserts nothing; its output is the printed
 * lines and the image file.
 */
package com.youdao.dictpad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.youdao.dictpad.Activity.MainTabActivity;
import com.youdao.dictpad.widget.DictQueryInputView;
import com.youdao.dictpad.widget.DictWebView;

import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the app under Robolectric, its host here, as the launcher would, prints what
 * the screen shows and writes target/start-screen.png. Not a test (surefire's default run leaves
 * it out); the README's start command runs it. -Dstart.accept=true presses Accept on the licence,
 * -Dstart.tab=dict|tran|wiki chooses a tab in the list and -Dstart.query=TEXT enters TEXT there.
 * -Dstart.action=ACTION launches instead as another app does, with TEXT as its key_word.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h640dp-land-mdpi")
public class AppStart {
    /**
     * TABS and INPUTS are parallel arrays: a tab name's index also picks its input box id. The
     * name is the id under which the local activity manager holds that tab.
     */
    private static final String[] TABS = {"dict", "tran", "wiki"};
    private static final int[] INPUTS = {R.id.DictQueryBox, R.id.TranInputBox, R.id.WikiQueryBox};

    @Test
    public void start() throws Exception {
        Device.setUp();
        System.out.println("remote services (stubs/) on 127.0.0.1:" + Device.SERVICES.port());
        String action = System.getProperty("start.action");
        String query = System.getProperty("start.query");
        // With no action, the intent is a launcher start. With an action, the query goes in as
        // key_word, and the tab and query steps below are skipped.
        MainTabActivity main = Device.launch(action == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(action).putExtra("key_word", query));
        if (Boolean.getBoolean("start.accept")) {
            System.out.println("pressing Accept");
            Device.acceptLicence(main);
        }
        // indexOf gives 0 for the default dict tab, which is already on show, so only indexes 1
        // and 2 need a click.
        int tab = Arrays.asList(TABS).indexOf(System.getProperty("start.tab", "dict"));
        if (tab > 0 && action == null) {
            shadowOf((ListView) main.findViewById(R.id.tabList)).performItemClick(tab);
        }
        if (query != null && !query.isEmpty() && action == null) {
            Activity shown = main.getLocalActivityManager().getActivity(TABS[tab]);
            DictQueryInputView input = shown.findViewById(INPUTS[tab]);
            input.requestFocus();
            input.setText(query);
            // The dictionary box searches on the IME search action; the other boxes search on an
            // Enter key press.
            if (tab == 0) {
                input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            } else {
                input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            }
        }
        // This gives the query thread real time to answer before the main looper runs the
        // callbacks it posted.
        Thread.sleep(1500);
        Device.idle();
        print(main);
        screenshot(main, "target/start-screen.png");
    }

    private static void print(MainTabActivity main) {
        // The tab on show is the first child of the tab content frame, and a tab counts as shown
        // when its window's decor view is that child.
        View shown = ((FrameLayout) main.findViewById(R.id.tabContent)).getChildAt(0);
        StringBuilder tabs = new StringBuilder();
        for (String id : TABS) {
            boolean onShow = main.getLocalActivityManager().getActivity(id).getWindow().getDecorView() == shown;
            tabs.append(' ').append(onShow ? "[" + id + "]" : id);
        }
        System.out.println("screen: " + main.getString(R.string.app_name) + ", settings button, tab list of "
                + TABS.length + ":" + tabs + " (the one on show in brackets)");
        // Only the dictionary and wiki tabs have these pages; a missing id gives null and is
        // skipped.
        for (int result : new int[] {R.id.DictQueryResult, R.id.WikiQueryResult}) {
            DictWebView page = shown.findViewById(result);
            if (page != null && page.getVisibility() == View.VISIBLE && !Device.page(page).isEmpty()) {
                // Style and script blocks are dropped so their text is not printed, then the HTML
                // is rendered to text and whitespace collapsed. For example,
                // "<style>p{}</style><p>a  b</p>" prints "a b".
                String html = Device.page(page).replaceAll("(?s)<(style|script)[^>]*>.*?</\\1>", "");
                System.out.println("page: " + Html.fromHtml(html).toString().replaceAll("\\s+", " ").trim());
            }
        }
        TextView translation = shown.findViewById(R.id.TranOutputBox);
        if (translation != null) {
            System.out.println("translation: " + translation.getText());
        }
        // Each showing alert is listed with its visible buttons, in positive, neutral, negative
        // order.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog) {
                AlertDialog alert = (AlertDialog) dialog;
                System.out.println("dialog: " + shadowOf(alert).getTitle() + " - "
                        + shadowOf(alert).getMessage());
                for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
                    Button button = alert.getButton(which);
                    if (button != null && button.getVisibility() == View.VISIBLE) {
                        System.out.println("  button: " + button.getText());
                    }
                }
            }
        }
    }

    /** The activity's window with any open dialog's window drawn over its middle. */
    private static void screenshot(MainTabActivity main, String file) throws Exception {
        View screen = main.getWindow().getDecorView();
        // The bitmap takes the laid-out window's size, so the Config qualifiers decide it.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View window = dialog.getWindow().getDecorView();
                // Each showing dialog first dims everything drawn so far, then is drawn centred.
                // For example, a 400-wide dialog on a 1024-wide screen is shifted right by 312.
                canvas.drawColor(Color.argb(96, 0, 0, 0));
                canvas.save();
                canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restore();
            }
        }
        // The quality value 100 has no effect for PNG, which is lossless.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file + " (" + screen.getWidth() + "x" + screen.getHeight() + ")");
    }
}
