package com.calrivik.tejoplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.StandInSite;
import org.robolectric.util.ReflectionHelpers;

public class NewsAndInfoTest extends AppTest {

    /**
     * A finger drags the list down from its top, as to refresh it. Robolectric runs the spinner's
     * animation but does not call the spinner view's onAnimationEnd, through which
     * SwipeRefreshLayout tells its listener; the end is called as a frame would call it.
     */
    static void swipeDown(Activity screen) {
        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipeContainer);
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        // Every event shares the down time t, and each move's event time is t plus its y. The
        // moves from y=20 to y=400 therefore arrive 20 ms apart, and the finger travels 390 px
        // down from where it landed at y=10.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 20; y <= 400; y += 20) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 420, MotionEvent.ACTION_UP, x, 400, 0));
        // Advances the main looper by a second so the release animation plays before the
        // refreshing state is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(swipe.isRefreshing());
        // This reaches the private field mCircleView of SwipeRefreshLayout by reflection. The
        // assert above runs first, so a swipe that never started refreshing fails there rather
        // than here.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(swipe, "mCircleView"), "onAnimationEnd");
    }

    private static void awaitToast() throws InterruptedException {
        // Without this reset, a toast left over from an earlier step would end the wait at once.
        ShadowToast.reset();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    private static String rowText(ListView list, int row, int id) {
        // getChildAt indexes the laid-out children, so row must be one of the rows on screen;
        // otherwise getChildAt returns null and the lookup fails.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** Waits for the row's inline image, which URLImageParser fetches from the site, to be drawn. */
    private static void assertImageArrives(ListView list, int row) throws InterruptedException {
        // The span is looked up afresh on each check. The check passes only once there is exactly
        // one ImageSpan and its URLDrawable has its inner drawable set.
        await(() -> {
            Spanned text = (Spanned) ((TextView) list.getChildAt(row).findViewById(R.id.newsTextText)).getText();
            ImageSpan[] images = text.getSpans(0, text.length(), ImageSpan.class);
            return images.length == 1 && ((URLDrawable) images[0].getDrawable()).drawable != null;
        });
        Spanned text = (Spanned) ((TextView) list.getChildAt(row).findViewById(R.id.newsTextText)).getText();
        URLDrawable image = (URLDrawable) text.getSpans(0, text.length(), ImageSpan.class)[0].getDrawable();
        assertNotNull(image.drawable);
        // Arriving is not enough: the drawn image's bounds must also be exactly 120 px wide.
        assertEquals(120, image.getBounds().width());
    }

    @Test
    public void swipingDownFetchesTheNewsWhoseItemsOpenTheirLinks() throws InterruptedException {
        NewsActivity news = launchAndOpen(R.id.main_linear_news);
        ListView list = news.findViewById(R.id.newsListView);
        // The empty-list text is visible before any update, which shows the list starts with no
        // stored items.
        assertTrue(news.findViewById(R.id.emptyListTextView).isShown());

        swipeDown(news);
        awaitToast();
        assertEquals("News updated", ShadowToast.getTextOfLatestToast());
        // The spinner must have stopped once the update's toast is up.
        assertFalse(((SwipeRefreshLayout) news.findViewById(R.id.swipeContainer)).isRefreshing());
        // The feed gives three items, and the first row shows its date in the feed's own RFC 822
        // form.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Bilhética: novo cartão Navegante", rowText(list, 0, R.id.newsTextTitle));
        assertEquals("Thu, 10 Dec 2026 09:00:00 +0000", rowText(list, 0, R.id.newsTextDate));
        String body = rowText(list, 1, R.id.newsTextText);
        // The second row's body must begin with its opening words and must not contain the text
        // "aparece primeiro".
        assertTrue(body, body.startsWith("A partir de 2 de novembro") && !body.contains("aparece primeiro"));
        assertImageArrives(list, 0);

        // The position is 2 and the id is 0. Every click in this file passes id 0 yet expects a
        // different link, so the link is chosen by position.
        list.performItemClick(list.getChildAt(2), 2, 0);
        Intent link = shadowOf(news).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(site.base() + "noticias/obras-no-terminal-do-seixal/", link.getDataString());
    }

    @Test
    public void swipingDownFetchesTheServiceChanges() throws InterruptedException {
        UsefulInfoActivity info = launchAndOpen(R.id.main_linear_useful_info);
        ListView list = info.findViewById(R.id.usefulinfoListView);
        swipeDown(info);
        awaitToast();
        assertEquals("Useful info updated", ShadowToast.getTextOfLatestToast());
        // The service-changes feed gives two items.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Supressão de carreiras na ligação Barreiro - Terreiro do Paço", rowText(list, 0, R.id.newsTextTitle));
        assertFalse(rowText(list, 0, R.id.newsTextText).contains("aparece primeiro"));
        assertImageArrives(list, 0);

        list.performItemClick(list.getChildAt(1), 1, 0);
        assertEquals(site.base() + "noticias/seixal-navio-de-substituicao/", shadowOf(info).getNextStartedActivity().getDataString());
    }

    @Test
    public void olderListPagesUpdateThroughNewsUpdaterTaskAndUsefulInfoUpdaterTask() throws InterruptedException {
        NewsActivity news = launchAndOpen(R.id.main_linear_news);
        // Runs the list-page updater directly instead of swiping; it fills the same list, hence
        // the same count of 3.
        new NewsUpdaterTask(news, NewsActivity.DIALOG_ID_UPDATING_NEWS).execute();
        awaitToast();
        assertEquals("News updated", ShadowToast.getTextOfLatestToast());
        ListView list = news.findViewById(R.id.newsListView);
        assertEquals(3, list.getAdapter().getCount());
        // The page's Portuguese date is stored as yyyy-MM-dd and shown in full.
        assertEquals("Thursday, 10 Dec 2026", rowText(list, 0, R.id.newsTextDate));
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("http://www.transtejo.pt/pt/noticias/noticias_detail.aspx?id=1",
                shadowOf(news).getNextStartedActivity().getDataString());

        UsefulInfoActivity info = launchAndOpen(R.id.main_linear_useful_info);
        new UsefulInfoUpdaterTask(info, UsefulInfoActivity.DIALOG_ID_UPDATING_USEFULINFO).execute();
        awaitToast();
        assertEquals("Useful info updated", ShadowToast.getTextOfLatestToast());
        list = info.findViewById(R.id.usefulinfoListView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Monday, 7 Dec 2026", rowText(list, 0, R.id.newsTextDate));
    }

    /** After an update, of the two rows the first item's link opens and the second, stored without one, opens nothing. */
    private static void onlyTheFirstRowOpensALink(Activity screen, String toast) throws InterruptedException {
        awaitToast();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // The list id is picked by class: NewsActivity uses newsListView, and any other screen is
        // taken to be the useful-info screen.
        ListView list = screen.findViewById(screen instanceof NewsActivity ? R.id.newsListView : R.id.usefulinfoListView);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        // getNextStartedActivity removes the intent it returns. The null check after the second
        // click therefore sees only what that click started.
        assertNotNull(shadowOf(screen).getNextStartedActivity());
        list.performItemClick(list.getChildAt(1), 1, 0);
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void itemsWithoutALinkOrABodyAreStoredAndTheirRowsOpenNothing() throws Exception {
        // The two items are separated by a === line. The first has a title, date, slug and one
        // paragraph of body; the second has only a title and a date.
        String items = "title: Com ligação\ndate: 2026-12-01\nslug: com-ligacao\n\n<p>Texto.</p>\n===\n"
                + "title: Sem ligação\ndate: 2026-11-30\n";
        StandInSite other = StandInSite.start(0, siteDataWith("news.txt", items, "info.txt", items));
        try {
            System.setProperty("tejoplus.site", other.base());
            // The feed, by swiping down, then the older list page.
            NewsActivity news = launchAndOpen(R.id.main_linear_news);
            swipeDown(news);
            onlyTheFirstRowOpensALink(news, "News updated");
            // Both the feed path and the list-page path go through the same helper, so each must
            // store the linkless item and leave its row inert.
            new NewsUpdaterTask(news, NewsActivity.DIALOG_ID_UPDATING_NEWS).execute();
            onlyTheFirstRowOpensALink(news, "News updated");

            UsefulInfoActivity info = launchAndOpen(R.id.main_linear_useful_info);
            swipeDown(info);
            onlyTheFirstRowOpensALink(info, "Useful info updated");
            new UsefulInfoUpdaterTask(info, UsefulInfoActivity.DIALOG_ID_UPDATING_USEFULINFO).execute();
            onlyTheFirstRowOpensALink(info, "Useful info updated");
        } finally {
            other.stop();
        }
    }

    @Test
    public void withTheSiteDownEachUpdaterEndsInItsFailureToast() throws Exception {
        // The site is taken down before any screen opens, so every fetch below finds no site.
        siteDown();
        NewsActivity news = launchAndOpen(R.id.main_linear_news);
        swipeDown(news);
        awaitToast();
        assertEquals("Could not update the news", ShadowToast.getTextOfLatestToast());
        // A failed update must also stop the spinner.
        assertFalse(((SwipeRefreshLayout) news.findViewById(R.id.swipeContainer)).isRefreshing());
        // Uses the one-argument constructor, unlike the tests above that pass a dialog id; it must
        // still end in the failure toast.
        new NewsUpdaterTask(news).execute();
        awaitToast();
        assertEquals("Could not update the news", ShadowToast.getTextOfLatestToast());

        UsefulInfoActivity info = launchAndOpen(R.id.main_linear_useful_info);
        swipeDown(info);
        awaitToast();
        assertEquals("Could not update the useful info", ShadowToast.getTextOfLatestToast());
        new UsefulInfoUpdaterTask(info).execute();
        awaitToast();
        assertEquals("Could not update the useful info", ShadowToast.getTextOfLatestToast());
        // Nothing was stored, so after both failed updates the empty-list text is still visible.
        assertEquals(View.VISIBLE, info.findViewById(R.id.emptyListTextView).getVisibility());
    }
}
