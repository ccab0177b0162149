/*
 * ObjectBox cursor that writes a ReceivedMessage in a single native collect call, using literal
 * property ids, and copies the assigned id back onto the entity.
 */
package com.mibeto.sms.models;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

import java.util.Date;

/**
 * Cursor class for {@link ReceivedMessage}. Implements entity ID and property logic.
 */
public final class ReceivedMessageCursor extends Cursor<ReceivedMessage> {

    @Override
    public final long getId(ReceivedMessage entity) {
        Long id = entity.getId();
        return id != null ? id : 0;
    }

    @Override
    public final long put(ReceivedMessage message) {
        Long id = message.getId();
        String textA = message.getNumber();
        // Each id is paired with its value only when the value is non-null, and 0 tells the store
        // the property is absent; this entity has its own numbering, with server at 8 and the
        // dates at 5 and 6.
        int textAId = textA != null ? 1 : 0;
        String textB = message.getMessage();
        int textBId = textB != null ? 2 : 0;
        String textC = message.getServer();
        int textCId = textC != null ? 8 : 0;
        Date dateA = message.getSentDate();
        int dateAId = dateA != null ? 5 : 0;
        Date dateB = message.getReceivedDate();
        int dateBId = dateB != null ? 6 : 0;
        Integer integerA = message.getSimSlot();
        int integerAId = integerA != null ? 3 : 0;
        Integer integerB = message.getUserID();
        int integerBId = integerB != null ? 4 : 0;
        long dateAValue = dateA != null ? dateA.getTime() : 0;
        long dateBValue = dateB != null ? dateB.getTime() : 0;
        long integerAValue = integerAId != 0 ? integerA.intValue() : 0;
        int integerBValue = integerBId != 0 ? integerB.intValue() : 0;
        // Flag 3 marks the call as both first and last, since all seven values fit in one
        // collect313311 call; id 0 for a new entity makes the store assign one.
        long newId = Cursor.collect313311(cursor, id != null ? id : 0, 3, textAId, textA, textBId, textB, textCId, textC, 0, null, dateAId, dateAValue, dateBId, dateBValue, integerAId, integerAValue, integerBId, integerBValue, 0, 0, 0, 0, 0, 0.0f, 0, 0.0);
        message.setId(newId);
        return newId;
    }

    public ReceivedMessageCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, MessageSchema.receivedSchema, boxStore);
    }
}
