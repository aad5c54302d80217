/*
 * Checks SenderChat, the order screen opened by tapping a trip's sender: the order's fields, calls
 * to sender and receiver, the chat thread read from and written to the server, and the menu's
 * decline and up actions. Every test reaches the screen through openOrder, so it carries the same
 * order a driver would tap. Chat rows are read by rendering adapter views, and server state is
 * checked after each action.
 */
package su.quadarel.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import carrier.CarrierServer;

public class SenderChatTest extends ServerTest {

    /**
     * Looks the id up across the whole window, not only in the content view.
     */
    static String text(SenderChat chat, int id) {
        return text(chat.getWindow().getDecorView(), id);
    }

    static String message(ListView list, int position) {
        return text(list.getAdapter().getView(position, null, list), R.id.messageTextView);
    }

    @Test
    public void orderScreenShowsTheOrderAndCallsItsPeople() throws Exception {
        SenderChat chat = openOrder().get();
        assertEquals("20.12.2026 22.12.2026", text(chat, R.id.dateOut) + " " + text(chat, R.id.dateIn));
        assertEquals("Москва, Россия - Минск, Беларусь", text(chat, R.id.cityFromView) + " - " + text(chat, R.id.cityToView));
        assertEquals("ООО Ромашка +74951112233", text(chat, R.id.senderNameView) + " " + text(chat, R.id.phoneView));
        assertEquals("Москва, ул. Ленина, 1", text(chat, R.id.senderAdressView));
        // The order has no receiver address of its own, so that line is removed
        assertNull(chat.findViewById(R.id.receiverAdressView));
        assertEquals("Алексей Смирнов +375291234567", text(chat, R.id.receiverNameView) + " " + text(chat, R.id.receiverPhoneView));
        assertEquals("2 м х3 м х1.5 м, 500 кг, 9 м3", text(chat, R.id.gruzGabaritView));
        assertEquals("Мебель", text(chat, R.id.gruzDescriptionView));

        chat.findViewById(R.id.callSender).performClick();
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call intent dials the shown number straight away through the tel: scheme.
        assertEquals("tel:+74951112233", call.getDataString());
        chat.findViewById(R.id.callReceiver).performClick();
        assertEquals("tel:+375291234567", nextStarted().getDataString());
    }

    @Test
    public void chatLoadsSendsAndDeletesOwnMessages() throws Exception {
        SenderChat chat = openOrder().get();
        final ListView list = (ListView) chat.findViewById(R.id.chat);
        // The thread loads in the background, so a set adapter means the messages have arrived.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Здравствуйте! Груз готов к погрузке.", message(list, 0));
        // Comment times show as dd.MM.yyyy, HH:mm.
        assertEquals("15.12.2026, 10:00", text(list.getAdapter().getView(1, null, list), R.id.timeView));

        ((EditText) chat.findViewById(R.id.writeMessage)).setText("Выезжаю");
        chat.findViewById(R.id.sendAnswer).performClick();
        // The sent message appears only after a round trip to the server.
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("Выезжаю", message(list, 2));
        JSONArray thread = server.comments.getJSONArray("101");
        // The server records the new comment with the driver as its author.
        assertEquals("Driver", thread.getJSONObject(2).getString("commenter_type"));

        // Only the driver's own messages can be deleted
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Long-pressing the sender's message opens no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Выезжаю", message(list, 1));
        // The server's thread is back to two comments, and the list matches it.
        assertEquals(2, thread.length());
    }

    @Test
    public void homeGoesUpAndDeclineCancelsTheOrder() throws Exception {
        SenderChat chat = openOrder().get();
        // Two screens show one order, so one declines it and the other tries again afterwards.
        final SenderChat declined = openOrder().get();
        shadowOf(declined).clickMenuItem(R.id.decline);
        waitFor(declined::isFinishing);
        assertEquals(AllMyRaces.class.getName(), nextStarted().getComponent().getClassName());
        // Declining removes the order from trip 12 on the server and returns to the trips list.
        assertEquals(0, CarrierServer.find(server.trips, "id", 12).getJSONArray("orders").length());

        // The server refuses to cancel the order again, so its other screen stays open
        shadowOf(chat).clickMenuItem(R.id.decline);
        finishTasks();
        // finishTasks waits for the refused request, and after it the screen still hasn't
        // finished.
        assertFalse(chat.isFinishing());

        // Going up needs the parent activity that the manifest names
        shadowOf(chat).clickMenuItem(R.id.home);
        assertEquals(AllMyRaces.class.getName(), NavUtils.getParentActivityName(chat));
    }
}
