/*
 * Robolectric tests of the majors ranking: rank rows, the signed-in user's own entry, the info
 * dialog and a friend request sent from a row. They run against the local backend that
 * CheckInTest.prepare readies before each test. Rows are reached by adapter position once their
 * holder is bound, and the own entry is read from R.id.num. Lifecycle tests drive an
 * ActivityController, so a check-in or a stopped server takes effect on the next start or resume.
 */
package tr.brirovex.istanbul.galliard.activity;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import tr.brirovex.istanbul.galliard.Host;
import tr.brirovex.istanbul.galliard.R;
import tr.brirovex.istanbul.galliard.activity.major.MajorActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tr.brirovex.istanbul.galliard.activity.CheckInTest.dialogTexts;
import static tr.brirovex.istanbul.galliard.activity.CheckInTest.quickCheckIn;
import static tr.brirovex.istanbul.galliard.activity.CheckInTest.shows;

/** The majors ranking. */
public class MajorTest extends Host {

    @Before
    public void setUp() {
        CheckInTest.prepare();
    }

    private static View row(MajorActivity major, int position) {
        RecyclerView list = major.findViewById(R.id.rvMajor);
        // Position is an adapter position, so the row must be bound before its itemView can be
        // read.
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String own(MajorActivity major) {
        return ((TextView) major.findViewById(R.id.num)).getText().toString();
    }

    @Test
    public void majorsShowRanksOwnEntryInfoAndSendAFriendRequest() {
        MajorActivity major = start(MajorActivity.class);
        waitUntil(() -> major.findViewById(R.id.my_data).isShown());
        // Before any check-in the own entry reads xxx; aCheckInRanksTheUser turns it into 4.
        assertEquals("xxx", own(major));
        assertTrue(texts(row(major, 0)).startsWith("1\nMehmet Demir\n"));
        assertTrue(texts(row(major, 2)).startsWith("3\nElif Çelik\n"));
        // Row 0 has no friend button while row 2 does; sending a request from row 2 hides it
        // again.
        assertEquals(View.GONE, row(major, 0).findViewById(R.id.img_friend).getVisibility());

        click(major, R.id.layInfo);
        assertTrue(dialogTexts().contains("Kapat"));

        assertEquals(View.VISIBLE, row(major, 2).findViewById(R.id.img_friend).getVisibility());
        row(major, 2).findViewById(R.id.img_friend).performClick();
        assertTrue(dialogTexts().contains(major.getString(R.string.send_fri2)));
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        shows("Elif Çelik kişisine arkadaşlık isteğiniz gönderildi.");
        waitUntil(() -> row(major, 2).findViewById(R.id.img_friend).getVisibility() == View.GONE);
    }

    @Test
    public void aCheckInRanksTheUser() {
        ActivityController<MajorActivity> controller = Robolectric.buildActivity(MajorActivity.class).setup();
        MajorActivity major = controller.get();
        waitUntil(() -> "xxx".equals(own(major)));
        // Stopped before the check-in so that restart and resume load the ranking again with the
        // new entry.
        controller.pause().stop();
        quickCheckIn(41.0370, 28.9851);
        controller.restart().start().resume();
        waitUntil(() -> "4".equals(own(major)));
        assertTrue(texts(row(major, 3)).startsWith("4\nAyşe Yılmaz\n"));
    }

    @Test
    public void aBrokenConnectionShowsTheConnectionMessage() {
        server.stop();
        MajorActivity major = start(MajorActivity.class);
        assertEquals(major.getString(R.string.s_unexpected_connection_error_has_occured), message());
        // layInfo still answers a click after the failed load.
        click(major, R.id.layInfo);
    }

    @Test
    public void aFailedReloadKeepsTheRowsShown() {
        ActivityController<MajorActivity> controller = Robolectric.buildActivity(MajorActivity.class).setup();
        MajorActivity major = controller.get();
        // Taken from the row bound before the server stops, so the click below uses that row after
        // the failed reload.
        View friend = row(major, 2).findViewById(R.id.img_friend);
        server.stop();
        controller.pause().resume();
        // Consumes the connection error of the reload that resume started.
        message();
        friend.performClick();
        assertTrue(dialogTexts().contains(major.getString(R.string.send_fri2)));
    }
}
