/*
 * Exercises the ObjectBox storage of Message and ReceivedMessage under Robolectric, with the
 * application context as the way into the store. Each test writes an entity through a Box and
 * reads it back by the id that put returned. It then checks id assignment and update, fields left
 * unset, a received message filled by reflection, and wiping every box through the native store.
 * Rows are always looked up by the id just returned, so the assertions do not depend on whatever
 * else the store holds.
 */
package com.mibeto.sms.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import helpers.AppHelper;

import io.objectbox.Box;
import io.objectbox.BoxStore;

import java.lang.reflect.Field;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest {
    /**
     * Robolectric's application; it is passed to Message.getBox and AppHelper.getBoxStore to reach
     * the store.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void putAssignsIdAndASecondPutUpdatesThatRow() {
        Box<Message> box = Message.getBox(context);
        Message message = new Message();
        message.setStatus("Pending");
        // On the first put of an entity with no id, ObjectBox assigns a new id and writes it back
        // into the object, which the next assertion compares with the iD field.
        long id = box.put(message);
        assertEquals(Long.valueOf(id), message.iD);
        message.setStatus("Sent");
        // Because iD is now set, the second put overwrites the same row and returns the same id
        // instead of inserting a new one.
        assertEquals(id, box.put(message));
        assertEquals("Sent", box.get(id).getStatus());
        // get returns null, rather than throwing, when no row holds the requested id.
        assertNull(box.get(id + 1));
    }

    @Test
    public void nullFieldsStayAbsentAndSetFieldsComeBackUnderTheirIds() {
        Box<Message> box = Message.getBox(context);
        Message message = new Message();
        // Only the setters below are called; every other field keeps its default, so the read-back
        // can tell stored values from unset ones.
        message.setServer("https://gateway.test");
        message.setTypeSms();
        message.setErrorCode(7);
        message.setDeliveredDate(new Date(1234L));
        message.setStatusDelivered(true);
        message.setSentParts(2);
        Message stored = box.get(box.put(message));
        assertEquals("https://gateway.test", stored.getServer());
        // setTypeSms stores the type as the string "sms".
        assertEquals("sms", stored.getType());
        assertEquals(Integer.valueOf(7), stored.getErrorCode());
        assertEquals(new Date(1234L), stored.getDeliveredDate());
        assertTrue(stored.isStatusDelivered());
        // The unset delivery-report flag reads back false and the unset delivered-parts count
        // reads back 0, while the unset object fields asserted below come back null.
        assertFalse(stored.isRequireDeliveryReport());
        assertEquals(2, stored.getSentParts());
        assertEquals(0, stored.getDeliveredParts());
        assertNull(stored.getNumber());
        assertNull(stored.getStatus());
        assertNull(stored.getSentDate());
        assertNull(stored.getResultCode());
    }

    @Test
    public void receivedMessageRoundTrip() throws Exception {
        Box<ReceivedMessage> box = AppHelper.getBoxStore(context).boxFor(ReceivedMessage.class);
        ReceivedMessage message = new ReceivedMessage();
        // Alternating name/value pairs: even indexes hold declared field names of ReceivedMessage,
        // odd indexes the values written into them.
        Object[] values = {"number", "+15550100", "message", "hi", "simSlot", 1, "userID", 4,
                "sentDate", new Date(5L), "receivedDate", new Date(6L), "server", "https://gateway.test"};
        for (int i = 0; i < values.length; i += 2) {
            // getDeclaredField throws NoSuchFieldException when a name does not match, which fails
            // the test through the throws clause; setAccessible allows private fields to be
            // written.
            Field field = ReceivedMessage.class.getDeclaredField((String) values[i]);
            field.setAccessible(true);
            field.set(message, values[i + 1]);
        }
        long id = box.put(message);
        ReceivedMessage stored = box.get(id);
        assertEquals(Long.valueOf(id), stored.getId());
        assertEquals("+15550100", stored.getNumber());
        assertEquals("hi", stored.getMessage());
        assertEquals(Integer.valueOf(1), stored.getSimSlot());
        assertEquals(Integer.valueOf(4), stored.getUserID());
        assertEquals(new Date(5L), stored.getSentDate());
        assertEquals(new Date(6L), stored.getReceivedDate());
        assertEquals("https://gateway.test", stored.getServer());
    }

    @Test
    public void droppingAllDataEmptiesEveryBox() {
        BoxStore store = AppHelper.getBoxStore(context);
        long messageId = Message.getBox(context).put(new Message());
        long receivedId = store.boxFor(ReceivedMessage.class).put(new ReceivedMessage());
        // nativeDropAllData removes the entities of every box in the store at once, so both ids
        // stored just before now resolve to null.
        BoxStore.nativeDropAllData(store.getNativeStore());
        assertNull(Message.getBox(context).get(messageId));
        assertNull(store.boxFor(ReceivedMessage.class).get(receivedId));
    }
}
