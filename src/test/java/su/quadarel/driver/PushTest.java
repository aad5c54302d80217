/*
 * Feeds push messages to MyGcmListenerService and checks what the driver sees. A chat message
 * reopens SenderChat while that screen is showing and posts a notification otherwise. An order
 * status posts a notification that opens Zai. Each test first opens a real order through openChat,
 * and that order's JSON becomes the payload of the pushes, so the notification, the chat and Zai
 * all read the same data.
 */
package su.quadarel.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PushTest extends ServerTest {

    String order;

    void push(String status) throws Exception {
        Intent message = new Intent(app, MyGcmListenerService.class).putExtra("status", status).putExtra("order", order);
        // startCommand hands the intent to the service the way a delivered push would.
        Robolectric.buildService(MyGcmListenerService.class, message).create().startCommand(0, 1);
    }

    /** The notification's text and the screen it opens. */
    Intent notice(String text) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each notice here is read under id 1, so a later push replaces the one before it.
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals(text, shadowOf(notification).getContentText().toString());
        // The pending intent's saved intent is the screen that tapping the notification opens.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    ActivityController<SenderChat> openChat() throws Exception {
        ActivityController<SenderChat> chat = openOrder();
        // The sender extra holds the order JSON, which later pushes send back as their payload.
        order = chat.getIntent().getStringExtra("sender");
        return chat;
    }

    @Test
    public void chatMessageReopensTheVisibleChat() throws Exception {
        openChat();
        push("new message");
        // With the chat resumed there is no notification; the chat is started again for the same
        // order.
        Intent reopened = nextStarted();
        assertEquals(SenderChat.class.getName(), reopened.getComponent().getClassName());
        assertEquals(order, reopened.getStringExtra("sender"));
    }

    @Test
    public void chatMessageNotifiesWhileTheChatIsHidden() throws Exception {
        // Pausing the chat makes it count as hidden, so the push turns into a notification.
        openChat().pause();
        push("new message");
        Intent opens = notice("Новое сообщение от заказчика");
        assertEquals(SenderChat.class.getName(), opens.getComponent().getClassName());
        assertEquals(order, opens.getStringExtra("sender"));
    }

    @Test
    public void orderNoticeOpensZaiWithTheOrder() throws Exception {
        openChat().pause();
        push("updated");
        assertEquals(Zai.class.getName(), notice("Отправитель обновил заказ").getComponent().getClassName());
        push("new");
        Intent opens = notice("У вас новый груз");
        assertEquals(Zai.class.getName(), opens.getComponent().getClassName());

        Zai zai = Robolectric.buildActivity(Zai.class, opens).setup().get();
        String shown = "";
        for (int id : new int[] {R.id.noticeView, R.id.cityFromView, R.id.cityToView, R.id.dateOut, R.id.dateIn,
                R.id.gruzGabaritView, R.id.senderNameView}) {
            // Joining every field with "|" checks all of them, in order, in one assertion; the
            // dates appear as dd.MM.yyyy and the size as weight, then volume.
            shown += text(zai.getWindow().getDecorView(), id) + "|";
        }
        assertEquals("У вас новый груз|Москва, Россия|Минск, Беларусь|20.12.2026|22.12.2026|500 кг, 9 м3|ООО Ромашка|", shown);
    }
}
