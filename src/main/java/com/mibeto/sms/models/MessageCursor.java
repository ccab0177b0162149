/*
 * ObjectBox cursor that writes a Message entity to the native store. put pairs each non-null
 * property value with its fixed property id, using id 0 to mark a value as absent, and sends the
 * values over three collect calls on one native cursor: strings first, then strings with dates and
 * integers, then the remaining numbers, flags and the entity id. The last call returns the id the
 * store assigned, which is written back onto the entity.
 */
package com.mibeto.sms.models;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

import java.util.Date;

/**
 * Cursor class for {@link Message}. Implements entity ID and property logic.
 */
public final class MessageCursor extends Cursor<Message> {
    public final static TypeTag PROPERTIES = MessageSchema.receivedType;

    @Override
    public final long getId(Message message) {
        // A null id means the entity has not been stored; ObjectBox treats 0 as "not yet
        // assigned".
        Long id = message.iD;
        return id != null ? id : 0;
    }

    @Override
    public final long put(Message message) {
        String textA = message.getNumber();
        int textAId = textA != null ? TEXT_A_ID : 0;
        String textB = message.getMessage();
        int textBId = textB != null ? TEXT_B_ID : 0;
        String textC = message.getAttachments();
        int textCId = textC != null ? TEXT_C_ID : 0;
        String textD = message.getGroupID();
        int textDId = textD != null ? TEXT_D_ID : 0;
        // Flag 1 opens a multi-call put with id 0; the four string slots carry number, message
        // text, attachments and group id.
        Cursor.collect400000(cursor, 0, 1, textAId, textA, textBId, textB, textCId, textC, textDId, textD);
        String textE = message.getStatus();
        int textEId = textE != null ? TEXT_E_ID : 0;
        String textF = message.getServer();
        int textFId = textF != null ? TEXT_F_ID : 0;
        String textG = message.getType();
        int textGId = textG != null ? TEXT_G_ID : 0;
        Date dateA = message.getSentDate();
        int dateAId = dateA != null ? DATE_A_ID : 0;
        Date dateB = message.getDeliveredDate();
        int dateBId = dateB != null ? DATE_B_ID : 0;
        Integer integerA = message.getDeviceID();
        int integerAId = integerA != null ? INTEGER_A_ID : 0;
        Integer integerB = message.getUserID();
        int integerBId = integerB != null ? INTEGER_B_ID : 0;
        Integer integerC = message.getSimSlot();
        int integerCId = integerC != null ? INTEGER_C_ID : 0;
        Integer integerD = message.getResultCode();
        int integerDId = integerD != null ? INTEGER_D_ID : 0;
        // Values are read only when the id is set, so a null is never unboxed; with a zero id the
        // store ignores the slot, so the 0 placeholder is not written.
        long dateAValue = dateAId != 0 ? dateA.getTime() : 0;
        long dateBValue = dateBId != 0 ? dateB.getTime() : 0;
        // integerA is widened to long because it fills one of the three long slots of
        // collect313311, while integerB to integerD fill its int slots.
        long integerAValue = integerAId != 0 ? integerA.intValue() : 0;
        int integerBValue = integerBId != 0 ? integerB.intValue() : 0;
        int integerCValue = integerCId != 0 ? integerC.intValue() : 0;
        int integerDValue = integerDId != 0 ? integerD.intValue() : 0;
        // Flag 0 marks a middle call; the byte-array, float and double slots are unused.
        Cursor.collect313311(cursor, 0, 0, textEId, textE, textFId, textF, textGId, textG, 0, null, dateAId, dateAValue, dateBId, dateBValue, integerAId, integerAValue, integerBId, integerBValue, integerCId, integerCValue, integerDId, integerDValue, 0, 0.0f, 0, 0.0);
        Long id = message.iD;
        Integer integerE = message.getErrorCode();
        int integerEId = integerE != null ? INTEGER_E_ID : 0;
        // A null id becomes 0, so the store assigns a fresh id; a set id makes the put overwrite
        // that object.
        long nativeId = id != null ? id.longValue() : 0;
        long integerEValue = integerEId != 0 ? integerE.intValue() : 0;
        long longA = message.getSentParts();
        long longB = message.getDeliveredParts();
        int intA = message.getTotalParts();
        // Booleans travel as 1 or 0 in int slots.
        int booleanA = message.isStatusDelivered() ? 1 : 0;
        int booleanB = message.isRequireDeliveryReport() ? 1 : 0;
        // Flag 2 completes the put; the returned id is stored in message.iD so later puts update
        // the same object.
        long newId = Cursor.collect313311(cursor, nativeId, 2, 0, null, 0, null, 0, null, 0, null, integerEId, integerEValue, LONG_A_ID, longA, LONG_B_ID, longB, INT_A_ID, intA, BOOLEAN_A_ID, booleanA, BOOLEAN_B_ID, booleanB, 0, 0.0f, 0, 0.0);
        message.iD = newId;
        return newId;
    }

    /**
     * Fixed property ids used by put; each non-null value is sent together with its id.
     */
    public static final int TEXT_A_ID;
    public static final int TEXT_B_ID;
    public static final int TEXT_C_ID;
    public static final int INTEGER_A_ID;
    public static final int INTEGER_B_ID;
    public static final int INTEGER_C_ID;
    public static final int TEXT_D_ID;
    public static final int TEXT_E_ID;
    public static final int DATE_A_ID;
    public static final int DATE_B_ID;
    public static final int INTEGER_D_ID;
    public static final int INTEGER_E_ID;
    public static final int BOOLEAN_A_ID;
    public static final int TEXT_F_ID;
    public static final int BOOLEAN_B_ID;
    public static final int LONG_A_ID;
    public static final int LONG_B_ID;
    public static final int INT_A_ID;
    public static final int TEXT_G_ID;

    static {
        TEXT_A_ID = 2;
        TEXT_B_ID = 3;
        TEXT_C_ID = 4;
        INTEGER_A_ID = 5;
        INTEGER_B_ID = 6;
        INTEGER_C_ID = 7;
        TEXT_D_ID = 8;
        TEXT_E_ID = 9;
        DATE_A_ID = 10;
        DATE_B_ID = 11;
        INTEGER_D_ID = 12;
        INTEGER_E_ID = 13;
        BOOLEAN_A_ID = 14;
        TEXT_F_ID = 15;
        BOOLEAN_B_ID = 16;
        LONG_A_ID = 17;
        LONG_B_ID = 18;
        INT_A_ID = 19;
        TEXT_G_ID = 20;
    }

    /**
     * Wraps a native cursor handle opened within a transaction, with entity info from
     * MessageSchema.messageSchema.
     */
    public MessageCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, MessageSchema.messageSchema, boxStore);
    }
}
