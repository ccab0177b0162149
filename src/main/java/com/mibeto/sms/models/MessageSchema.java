/*
 * Describes two stored entity types, Message and ReceivedMessage, to the db layer through
 * EntityInfo. One class serves both: variant 0 selects the Message name, type tag, property array
 * and class, and any other variant selects the ReceivedMessage ones. Two shared instances,
 * messageSchema and receivedSchema, are built once as statics, and the property arrays are static
 * and shared by every instance.
 */
package com.mibeto.sms.models;

import db.EntityInfo;
import db.Property;

public final class MessageSchema implements EntityInfo {

    public static final TypeTag messageType = new TypeTag(0);
    public static final TypeTag receivedType = new TypeTag(1);
    public static final TypeTag receivedMessageType = new TypeTag(2);

    /**
     * The getters read the property arrays only when called, so creating these instances before
     * the arrays below are initialized does no harm.
     */
    public static final MessageSchema messageSchema = new MessageSchema(0);
    public static final MessageSchema receivedSchema = new MessageSchema(1);

    /**
     * 0 selects the Message mapping; every other value, not only 1, selects ReceivedMessage.
     */
    public final int variant;

    public MessageSchema(int variant) {
        super();

        this.variant = variant;
    }

    @Override
    public final String getEntityName() {
        switch (variant) {
            case 0: {
                return "Message";
            }
            default: {
                return "ReceivedMessage";
            }
        }
    }

    @Override
    public final TypeTag getTypeTag() {
        switch (variant) {
            case 0: {
                return MessageSchema.messageType;
            }
            default: {
                return MessageSchema.receivedMessageType;
            }
        }
    }

    @Override
    public final Property[] getAllProperties() {
        switch (variant) {
            case 0: {
                return MessageSchema.messageFields;
            }
            default: {
                return MessageSchema.receivedFields;
            }
        }
    }

    @Override
    public final Class getEntityClass() {
        switch (variant) {
            case 0: {
                return Message.class;
            }
            default: {
                return ReceivedMessage.class;
            }
        }
    }

    /**
     * These two properties are also exposed on their own, and the same objects sit inside
     * messageFields.
     */
    public static final Property statusField = new Property("status", 9, "status");
    public static final Property statusDeliveredField = new Property("statusDelivered", 14, "statusDelivered");

    /**
     * Property numbers run from 1 to 20 in array order; number 1 uses the one-argument
     * constructor, unlike the named entries.
     */
    public static final Property[] messageFields = new Property[] {
        new Property(1),
        new Property("number", 2, "number"),
        new Property("message", 3, "message"),
        new Property("attachments", 4, "attachments"),
        new Property("deviceID", 5, "deviceID"),
        new Property("userID", 6, "userID"),
        new Property("simSlot", 7, "simSlot"),
        new Property("groupID", 8, "groupID"),
        MessageSchema.statusField, // status
        new Property("sentDate", 10, "sentDate"),
        new Property("deliveredDate", 11, "deliveredDate"),
        new Property("resultCode", 12, "resultCode"),
        new Property("errorCode", 13, "errorCode"),
        MessageSchema.statusDeliveredField, // statusDelivered
        new Property("server", 15, "server"),
        new Property("requireDeliveryReport", 16, "requireDeliveryReport"),
        new Property("sentParts", 17, "sentParts"),
        new Property("deliveredParts", 18, "deliveredParts"),
        new Property("totalParts", 19, "totalParts"),
        new Property("type", 20, "type")
    };

    /**
     * Like statusField, these are shared with receivedFields, where they hold numbers 4 and 8.
     */
    public static final Property receivedUserField = new Property("userID", 4, "userID");
    public static final Property receivedServerField = new Property("server", 8, "server");

    /**
     * Numbers run from 1 to 8 in array order, and number 7 is built with the one-argument
     * constructor.
     */
    public static final Property[] receivedFields = new Property[] {
        new Property("number", 1, "number"),
        new Property("message", 2, "message"),
        new Property("simSlot", 3, "simSlot"),
        MessageSchema.receivedUserField, // userID
        new Property("sentDate", 5, "sentDate"),
        new Property("receivedDate", 6, "receivedDate"),
        new Property(7),
        MessageSchema.receivedServerField // server
    };
}
