/*
 * Checks that a number parse failure inside the app, caused here by typing a lone dot as the
 * quantity, is posted as a notification. The notification names the failing frame's file and line
 * and gives the exception text, on a channel named after the app.
 */
package com.ixteria.dur_novvot_dokon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ErrorNoticeTest {
    @Before
    public void setUp() {
        App.reset();
    }

    static String text(Notification n, String key) {
        return String.valueOf(n.extras.getCharSequence(key));
    }

    @Test
    public void quantityTypedAsDotIsReportedWithFileLineAndMessage() {
        OrderScreenTest.line(OrderScreenTest.seed("0", "0"), "1", "101", "Минерал сув 1,5 л", "12.0", "6", "4500.0", "54000.0");
        Activity a = App.launch();
        BasketTest.menu(BasketTest.basket(a, 1), 0, 0);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edt_soni)).setText(".");

        // Parsing the same text here throws from the same library parser, so the top frame's file
        // and line and the exception's toString are exactly what the notification must show.
        NumberFormatException same = null;
        try {
            Double.parseDouble(".");
        } catch (NumberFormatException e) {
            same = e;
        }
        String file = same.getStackTrace()[0].getFileName();
        Notification[] n = new Notification[1];
        // Notifications are filtered by title, since others may be posted too, and the loop waits
        // until one with that file name appears.
        App.waitUntil(() -> (n[0] = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()
                .stream().filter(x -> file.equals(text(x, Notification.EXTRA_TITLE))).findFirst().orElse(null)) != null);
        assertEquals(String.valueOf(same.getStackTrace()[0].getLineNumber()), text(n[0], Notification.EXTRA_SUB_TEXT));
        assertEquals(same.toString(), text(n[0], Notification.EXTRA_TEXT));
        assertEquals(a.getString(R.string.app_name), n[0].getChannelId());
    }
}
